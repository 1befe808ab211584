/*
 * Wraps a highlight DAO keyed by book hash and sentence id, turning its row flows into
 * per-sentence maps and writing with strictly increasing timestamps. Toggling and setting read
 * every row of the book, tombstones included, before writing; removal marks a row deleted rather
 * than erasing it, so a later write revives it with its note and creation time.
 */
package com.obvinor.data

import com.obvinor.ui.Category
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class HighlightRepository(
  private val dao: HighlightDao,
  private val now: () -> Long = System::currentTimeMillis,
) {
  /**
   * Rows whose category string Categories.parse cannot map are dropped; if two rows share a
   * sentence id, toMap keeps the later one.
   */
  fun observe(bookHash: String): Flow<Map<Long, Category>> =
    dao.observe(bookHash).map { list ->
      list.mapNotNull { row -> Categories.parse(row.category)?.let { row.sentenceId to it } }.toMap()
    }

  fun observeRows(bookHash: String): Flow<Map<Long, HighlightEntity>> =
    dao.observe(bookHash).map { list -> list.associateBy { it.sentenceId } }

  fun observeSyncRows(bookHash: String): Flow<List<HighlightEntity>> = dao.observeSyncRows(bookHash)

  /** Toggle off if this exact category is already set; otherwise (re)write the row. */
  suspend fun toggle(
    bookHash: String,
    bookTitle: String,
    sentenceId: Long,
    category: Category,
    colorHex: String,
    themeId: String,
    text: String,
  ) {
    val existing = dao.allIncludingTombstones(bookHash).firstOrNull { it.sentenceId == sentenceId }
    // A tombstoned row or a different category counts as no highlight, so the call writes the new
    // category instead of removing anything.
    if (existing == null || existing.deleted || existing.category != category.slug) {
      setHighlight(bookHash, bookTitle, sentenceId, category, colorHex, themeId, text)
    } else {
      dao.tombstone(bookHash, sentenceId, nextTimestamp(existing))
    }
  }

  suspend fun setHighlight(
    bookHash: String,
    bookTitle: String,
    sentenceId: Long,
    category: Category,
    colorHex: String,
    themeId: String,
    text: String,
  ) {
    val existing = dao.allIncludingTombstones(bookHash).firstOrNull { it.sentenceId == sentenceId }
    val ts = nextTimestamp(existing)
    dao.upsert(
      HighlightEntity(
        bookHash = bookHash,
        sentenceId = sentenceId,
        bookTitle = bookTitle,
        category = category.slug,
        colorHex = colorHex,
        themeId = themeId,
        text = text,
        note = existing?.note.orEmpty(),
        createdAt = existing?.createdAt ?: ts,
        updatedAt = ts,
        deleted = false,
        deletedAt = null,
      ),
    )
  }

  suspend fun count(bookHash: String): Int = dao.count(bookHash)

  suspend fun byCategory(category: Category): List<HighlightEntity> = dao.byCategory(category.slug)

  suspend fun updateNote(bookHash: String, sentenceId: Long, note: String) {
    dao.updateNote(bookHash, sentenceId, note.trim(), now())
  }

  /**
   * Example: now() of 1000 and a stored updatedAt of 1000 give 1001, so each write outranks the
   * previous one even within one millisecond or after the clock steps back.
   */
  private fun nextTimestamp(existing: HighlightEntity?): Long = maxOf(now(), (existing?.updatedAt ?: 0L) + 1)
}
