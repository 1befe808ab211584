/*
 * Uploads a book through a client built from the sync settings and returns any failure as a
 * Result.
 */
package com.obvinor

import com.obvinor.data.BookCloudClient
import com.obvinor.data.BookDao
import com.obvinor.data.BookUpload
import com.obvinor.data.SyncPrefs

internal suspend fun uploadBook(syncPrefs: SyncPrefs, upload: BookUpload, dao: BookDao): Result<Unit> {
    return runCatching {
        val client = BookCloudClient(syncPrefs.url, syncPrefs.token)
        client.upload(upload)
        // Runs only if upload returns without throwing, so a failed upload leaves the book
        // unmarked.
        dao.markUploaded(upload.bookHash, System.currentTimeMillis())
    }
}
