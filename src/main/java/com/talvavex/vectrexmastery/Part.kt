package com.talvavex.vectrexmastery

/** One part of the volume: a title and the labels of the stages it groups. */
data class Part(val title: String, val labels: List<String>)
