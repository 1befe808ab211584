package com.obvinor.data

import android.content.Context
import java.io.File

/**
 * The app's event log: one line per event appended to filesDir/app.log, as
 * "<epoch millis>\t<event>\t<detail>". Line breaks in the detail become spaces.
 */
object AppLog {
    fun write(context: Context, event: String, detail: String) {
        val line = "${System.currentTimeMillis()}\t$event\t${detail.replace('\n', ' ').replace('\r', ' ')}\n"
        synchronized(this) { File(context.filesDir, "app.log").appendText(line) }
    }
}
