/*
 * Bundles a book's metadata with its local File, without the entity's sync and deletion fields.
 */
package com.obvinor.data

import java.io.File

data class BookUpload(
    val bookHash: String,
    val title: String,
    val fileName: String,
    val fileType: String,
    val sizeBytes: Long,
    val sha256: String,
    val file: File,
)
