package com.talvavex.vectrexmastery

/** One stage entry from assets/stages/index.json. */
data class Stage(
    val id: String,
    val label: String,
    val title: String,
    val text: String,
    // ROM asset file name
    val rom: String,
    val romStage: Int,
    // manual chapter (null = no chapter)
    val stage: Int?,
    // game title from the ROM
    val romName: String? = null,
) {
    // ROM title falls back to Stage NN.
    val romTitle: String get() = romName ?: "Stage %02d".format(romStage)

    // chapter shown as the stage label
    val chapter: String get() = label
}
