/*
 * Shows every stored highlight from the DAO's observed list and lets the user filter it by
 * category, share it as Markdown, and edit each highlight's note. The screen holds two pieces of
 * state, the collected highlight list and the selected category. The filtered list and the
 * per-category counts are derived from them and recomputed only when their keys change. Each row
 * keeps its own draft text and editing flag, and writes the note back through the DAO after typing
 * pauses.
 */
package com.obvinor.ui

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvinor.data.Categories
import com.obvinor.data.HighlightDao
import com.obvinor.data.HighlightEntity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HighlightsScreen(
    dao: HighlightDao,
    theme: ReadingTheme,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps a single observeAll() call across recompositions. The list is empty until the
    // first emission arrives, so the "No highlights yet" text can show briefly.
    val highlights by remember { dao.observeAll() }.collectAsState(initial = emptyList())
    var selected by remember { mutableStateOf<Category?>(null) }
    val context = LocalContext.current
    // The local copy is needed because a delegated var like selected cannot be smart-cast to
    // non-null inside the filter lambda.
    val filtered = remember(highlights, selected) {
        val category = selected
        if (category == null) highlights else highlights.filter { it.category == category.slug }
    }
    // Every Category entry gets a count, including zero. For stored slugs a, a and b, the counts
    // are a=2 and b=1, and "All 3" is shown. A slug matching no entry adds to the All total but to
    // no chip.
    val counts = remember(highlights) {
        Category.entries.associateWith { category -> highlights.count { it.category == category.slug } }
    }

    Column(modifier.fillMaxSize().background(theme.paneBg)) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "‹ Back",
                color = theme.textDim,
                fontSize = 15.sp,
                modifier = Modifier.pointerInput(Unit) { detectTapGestures(onTap = { onBack() }) },
            )
            Text("Highlights", color = theme.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // This is the size of the filtered list, so it changes with the chip selection.
            Text("${filtered.size}", color = theme.textDim, fontSize = 12.sp)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FilterChip("All ${highlights.size}", selected == null, theme, null) { selected = null }
            for (category in Category.entries) {
                // Tapping the chip that is already selected clears the filter, so it acts like
                // "All".
                FilterChip(
                    label = "${category.label} ${counts[category] ?: 0}",
                    selected = selected == category,
                    theme = theme,
                    dot = theme.categoryColor(category),
                ) { selected = if (selected == category) null else category }
            }
            // The export uses filtered rather than highlights, so it shares exactly what is
            // listed.
            FilterChip("Export", false, theme, null) {
                context.startActivity(Intent.createChooser(exportIntent(filtered), "Export highlights"))
            }
        }
        if (filtered.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                // This branch is reached with a non-empty highlights list only when a category is
                // selected, because a null filter returns the whole list.
                Text(
                    if (highlights.isEmpty()) "No highlights yet — tap a sentence while reading." else "Nothing tagged ${selected?.label}.",
                    color = theme.textDim,
                    fontSize = 13.sp,
                )
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Lazy list keys must be unique, so two entries with the same bookHash and
                // sentenceId pair would collide.
                items(filtered, key = { "${it.bookHash}:${it.sentenceId}" }) { entry ->
                    HighlightRow(entry, theme, dao)
                }
            }
        }
    }
}

@Composable
internal fun HighlightRow(entity: HighlightEntity, theme: ReadingTheme, dao: HighlightDao) {
    val scope = rememberCoroutineScope()
    val category = Categories.parse(entity.category)
    // The draft is re-seeded from entity.note whenever updatedAt changes, for example after a save
    // re-emits the row.
    var draft by remember(entity.bookHash, entity.sentenceId, entity.updatedAt) { mutableStateOf(entity.note) }
    // Rows with a note start in editing mode. The flag is not keyed on updatedAt, so it survives
    // saves.
    var editing by remember(entity.bookHash, entity.sentenceId) { mutableStateOf(entity.note.isNotBlank()) }

    // Debounced save of the note while it is being edited.
    LaunchedEffect(entity.bookHash, entity.sentenceId, draft) {
        // Skipping unchanged text stops a write right after the draft is re-seeded from the stored
        // note.
        if (draft == entity.note) return@LaunchedEffect
        // Each keystroke restarts the effect and cancels this delay, so only a pause of 650 ms
        // saves. If "a" and then "ab" are typed 300 ms apart, only "ab" is written.
        delay(650)
        dao.updateNote(entity.bookHash, entity.sentenceId, draft, System.currentTimeMillis())
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(theme.hoverBg)
            .pointerInput(entity.bookHash, entity.sentenceId) { detectTapGestures(onTap = { editing = !editing }) }
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(9.dp).clip(RoundedCornerShape(2.dp)).background(
                    if (category != null) theme.categoryColor(category) else theme.textDim,
                ),
            )
            // With no title, the hash shows without its "sha256:" prefix, cut to 10 characters, so
            // "sha256:abcdef0123456789" becomes "abcdef0123".
            Text(
                entity.bookTitle.ifBlank { entity.bookHash.removePrefix("sha256:").take(10) },
                color = theme.textDim,
                fontSize = 10.sp,
            )
            if (category != null) {
                Text(category.label, color = theme.textDim, fontSize = 10.sp)
            }
        }
        Text(entity.text, color = theme.text, fontSize = 14.sp, lineHeight = 21.sp)
        // While editing, the saved note appears only in the text field, never twice.
        if (entity.note.isNotBlank() && !editing) {
            Text(entity.note, color = theme.textDim, fontSize = 12.sp, lineHeight = 17.sp)
        }
        if (editing) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = theme.text, fontSize = 13.sp),
                label = { Text("Note") },
            )
            Text(
                "Saved automatically",
                color = theme.textDim,
                fontSize = 10.sp,
                modifier = Modifier.pointerInput(Unit) {
                    // Tapping this label closes the editor. Any pending debounced save still runs,
                    // because its effect is not keyed on editing.
                    detectTapGestures(onTap = { scope.launch { editing = false } })
                },
            )
        }
    }
}

/**
 * Builds a Markdown document with one section per book, keeping the order in which books first
 * appear. A category that does not parse is written as its raw stored value.
 */
private fun exportIntent(highlights: List<HighlightEntity>): Intent {
    val body = buildString {
        appendLine("# Study Reader Highlights")
        appendLine()
        for ((title, entries) in highlights.groupBy { it.bookTitle.ifBlank { it.bookHash } }) {
            appendLine("## $title")
            appendLine()
            for (entry in entries) {
                val label = Categories.parse(entry.category)?.label ?: entry.category
                appendLine("- **$label**: ${entry.text}")
                // Newlines are flattened so the note stays a single nested list item.
                if (entry.note.isNotBlank()) appendLine("  - Note: ${entry.note.replace("\n", " ")}")
            }
            appendLine()
        }
    }
    // The Markdown goes in EXTRA_TEXT with a text/markdown type, so receivers get it as plain
    // shared text, not a file.
    return Intent(Intent.ACTION_SEND).apply {
        type = "text/markdown"
        putExtra(Intent.EXTRA_SUBJECT, "Study Reader Highlights")
        putExtra(Intent.EXTRA_TEXT, body)
    }
}

/**
 * A rounded tappable label whose background and text colours swap when selected. The gesture
 * detector is keyed on label, so it restarts when a count in the label changes.
 */
@Composable
private fun FilterChip(
    label: String,
    selected: Boolean,
    theme: ReadingTheme,
    dot: Color?,
    onClick: () -> Unit,
) {
    // The tap handler outlives recompositions with the same label, so it calls the latest onClick.
    val currentOnClick by rememberUpdatedState(onClick)
    Row(
        Modifier
            .clip(RoundedCornerShape(11.dp))
            .background(if (selected) theme.activeSentBg else theme.hoverBg)
            .pointerInput(label) { detectTapGestures(onTap = { currentOnClick() }) }
            .padding(horizontal = 9.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only category chips pass a colour. The All and Export chips pass null and show no
        // swatch.
        if (dot != null) {
            Box(Modifier.size(7.dp).clip(RoundedCornerShape(2.dp)).background(dot))
        }
        Text(label, color = if (selected) theme.activeSentText else theme.text, fontSize = 11.sp)
    }
}
