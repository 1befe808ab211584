/*
 * Uploads a book to the cloud using the URL and token from the sync settings.
 */
package com.obvinor

import com.obvinor.data.BookCloudClient
import com.obvinor.data.BookDao
import com.obvinor.data.BookUpload
import com.obvinor.data.SyncPrefs

internal suspend fun uploadToCloud(
    prefs: SyncPrefs,
    upload: BookUpload,
    dao: BookDao,
): Result<Unit> = runCatching {
    BookCloudClient(prefs.url, prefs.token).upload(upload)
    // Reached only if upload returns without throwing, so a failed upload leaves the row unmarked.
    dao.markUploaded(upload.bookHash, System.currentTimeMillis())
}
