/*
 * Sets the picked URI to the initial URI only when no URI is picked and no book is loaded, then
 * shows a reading status.
 */
package com.obvinor

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obvinor.epub.EpubBook

internal suspend fun appInitialUriEffect(initialUri: Uri?, picked: MutableState<Uri?>, book: MutableState<EpubBook?>, status: MutableState<String>) {
    if (initialUri != null && picked.value == null && book.value == null) {
        picked.value = initialUri
        status.value = "Reading..."
    }
}
