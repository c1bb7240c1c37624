package com.talvavex.vectrexmastery

import android.content.Context
import org.json.JSONArray

/** Loads the stage index and per-stage chapter text from the app's assets. */
object Stages {
    /**
     * Throws if the index asset is missing or malformed; stages keep the JSON array order.
     */
    fun load(context: Context): List<Stage> {
        val txt = context.assets.open("stages/index.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(txt)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Fields other than stage and romName are required, and one missing fails the whole
            // load; isNull treats an absent stage or romName as null.
            Stage(
                id = o.getString("id"),
                label = o.getString("label"),
                title = o.getString("title"),
                text = o.getString("text"),
                rom = o.getString("rom"),
                romStage = o.getInt("romStage"),
                stage = if (o.isNull("stage")) null else o.getInt("stage"),
                romName = if (o.isNull("romName")) null else o.getString("romName"),
            )
        }
    }

    /** The chapter's manual text, read from the stage's text asset; empty if the stage has none. */
    fun chapterText(context: Context, stage: Stage): String =
        if (stage.text.isEmpty()) "" else context.assets.open(stage.text).bufferedReader().use { it.readText() }
}
