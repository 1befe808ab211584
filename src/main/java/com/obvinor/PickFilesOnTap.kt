/*
 * Each tap launches the given picker with EPUB, Markdown and plain-text MIME types, and the
 * trailing wildcard type also admits any other file.
 */
package com.obvinor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.pickFilesOnTap(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    detectTapGestures(onTap = {
        launcher.launch(arrayOf("application/epub+zip", "text/markdown", "text/plain", "*/*"))
    })
}
