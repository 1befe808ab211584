package com.obvinor.reader

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads + decodes + CACHES a chapter's inline images from the ORIGINAL EPUB zip on a
 * background thread. Downsamples to roughly `maxDimPx` so memory stays bounded on big
 * photos, then keeps a small LRU so the same image isn't re-decoded every time.
 */
object EpubImages {
    private const val CACHE_SIZE = 6

    /**
     * Access-order map (third argument true): each read refreshes an entry, and the least recently
     * used one is dropped once more than 6 are held.
     */
    private val cache = object : LinkedHashMap<String, ImageBitmap>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>) = size > CACHE_SIZE
    }

    /**
     * Loads + decodes the image at [entry] from the ORIGINAL EPUB zip at [epubPath],
     * downsampled to roughly [maxDimPx] — IO work, safe to call from any dispatcher;
     * switches to IO itself. Returns null if the entry doesn't exist, the bytes aren't a
     * decodable image, or the zip can't be opened.
     */
    suspend fun load(epubPath: String, entry: String, maxDimPx: Int): ImageBitmap? = withContext(Dispatchers.IO) {
        // The book and maxDimPx are part of the key: two books' images at one entry path stay
        // apart, and one image requested at two sizes is cached twice.
        val key = "$epubPath!$entry@$maxDimPx"
        // The lock covers only the map access, so two callers missing at once may both decode the
        // same image.
        synchronized(cache) { cache[key] }?.let { return@withContext it }
        val bytes = runCatching {
            ZipFile(File(epubPath)).use { z ->
                val e = z.getEntry(entry) ?: return@use null
                z.getInputStream(e).use { it.readBytes() }
            }
        }.getOrNull() ?: return@withContext null
        val bmp = runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            // A non-positive size means the bounds-only pass could not read an image.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return@runCatching null
            opts.inJustDecodeBounds = false
            opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxDimPx)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        }.getOrNull() ?: return@withContext null
        val img = bmp.asImageBitmap()
        synchronized(cache) { cache[key] = img }
        img
    }

    /** Largest power-of-two subsample that still keeps the long edge ≥ maxDimPx. */
    internal fun sampleSize(w: Int, h: Int, maxDim: Int): Int {
        // A non-positive limit turns downsampling off.
        if (maxDim <= 0) return 1
        var s = 1
        // For 4000x3000 with maxDim 1000, s becomes 4, which decodes to 1000x750.
        while (w / (s * 2) >= maxDim || h / (s * 2) >= maxDim) s *= 2
        return s
    }

    fun clear() = synchronized(cache) { cache.clear() }
}
