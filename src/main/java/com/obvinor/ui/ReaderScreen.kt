package com.obvinor.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.TextMeasurer
import com.obvinor.data.BookmarkDao
import com.obvinor.data.HighlightDao
import com.obvinor.data.HighlightRepository
import com.obvinor.data.ReaderPrefs
import com.obvinor.data.ReadingStateDao
import com.obvinor.data.ReadingStateEntity
import com.obvinor.data.SyncPrefs
import com.obvinor.data.latestSyncEditClock
import com.obvinor.epub.BlockType
import com.obvinor.epub.EpubBook
import com.obvinor.epub.SentenceId
import com.obvinor.reader.Card
import com.obvinor.reader.Measurer
import com.obvinor.reader.Paginator
import com.obvinor.reader.Piece
import com.obvinor.reader.bookCardOrdinal
import com.obvinor.reader.bookProgressPercent
import com.obvinor.reader.remainingWordsInBook
import com.obvinor.reader.remainingWordsInChapter
import com.obvinor.reader.searchBook
import com.obvinor.reader.timeLeftLabel
import com.obvinor.reader.wordCount
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private enum class Panel { NONE, SETTINGS, BOOKMARKS, SEARCH }

/** Typography that decides how pieces measure; a change repaginates the book. */
private data class Typography(
    val fontId: String, val fontSize: Float, val lineHeight: Float, val fontWeight: Float, val textAlign: String,
    val marginDp: Float, val paragraphSpacingDp: Float, val paragraphIndent: Boolean, val verticalPaddingDp: Float,
)

/** The reader: the whole book as one pager of cards, with highlights, bookmarks, search, settings and sync. */
@Composable
fun ReaderScreen(
    book: EpubBook,
    repo: HighlightRepository,
    dao: HighlightDao,
    bookmarkDao: BookmarkDao,
    readingStateDao: ReadingStateDao,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    val hash = book.contentHash
    val prefs = remember { ReaderPrefs(context) }
    val syncPrefs = remember { SyncPrefs(context) }
    // Every settings change goes through change(), which bumps this so the values below are read again.
    var settingsTick by remember { mutableIntStateOf(0) }
    fun change(update: ReaderPrefs.() -> Unit) { prefs.update(); settingsTick++ }
    val theme = settingsTick.let { Themes.get(prefs.themeId) }
    val typography = Typography(
        prefs.fontFamily, prefs.fontSize, prefs.lineHeight, prefs.fontWeight, prefs.textAlign,
        prefs.marginDp, prefs.paragraphSpacingDp, prefs.paragraphIndent, prefs.verticalPaddingDp,
    )
    val fontFamily = remember(typography.fontId) { ReaderFonts.family(typography.fontId) }
    val baseStyle = TextStyle(
        fontFamily = fontFamily,
        fontSize = typography.fontSize.sp,
        lineHeight = (typography.fontSize * typography.lineHeight).sp,
        fontWeight = FontWeight(typography.fontWeight.toInt()),
        textAlign = when (typography.textAlign) {
            "justify" -> TextAlign.Justify
            "center" -> TextAlign.Center
            else -> TextAlign.Start
        },
    )
    fun styleOf(piece: Piece.Text): TextStyle = when (piece.block) {
        BlockType.HEAD -> baseStyle.copy(
            fontSize = (typography.fontSize * if (piece.level <= 1) 1.4f else 1.2f).sp,
            lineHeight = (typography.fontSize * typography.lineHeight * 1.3f).sp,
            fontWeight = FontWeight.Bold,
        )
        BlockType.QUOTE -> baseStyle.copy(fontStyle = FontStyle.Italic)
        BlockType.PARA -> if (typography.paragraphIndent) baseStyle.copy(textIndent = TextIndent(firstLine = 1.5.em)) else baseStyle
        else -> baseStyle
    }

    val piecesByDoc = remember(book) { book.docs.map { Paginator.pieces(it, book.script) } }
    val textMeasurer = rememberTextMeasurer()
    var pageSize by remember { mutableStateOf(IntSize.Zero) }
    val allCards = remember(book, pageSize, typography) {
        if (pageSize.height <= 0) return@remember emptyList<Card>()
        with(density) {
            val width = pageSize.width - 2 * typography.marginDp.dp.roundToPx()
            val budget = pageSize.height - 2 * typography.verticalPaddingDp.dp.roundToPx()
            val measurer = PieceMeasurer(textMeasurer, ::styleOf, width.coerceAtLeast(1), typography.paragraphSpacingDp.dp.roundToPx())
            piecesByDoc.flatMapIndexed { d, pieces -> Paginator.paginate(pieces, d, budget, measurer) }
        }
    }
    val cardsPerDoc = remember(allCards) { book.docs.indices.map { d -> allCards.count { it.docIndex == d } } }
    val wordsByDoc = remember(allCards) { book.docs.indices.map { d -> allCards.filter { it.docIndex == d }.map { wordCount(it.pieces) } } }
    val pagerState = rememberPagerState { allCards.size }
    val currentCard = allCards.getOrNull(pagerState.currentPage)

    // Resume: the saved anchor sentence, else the first sentence of the saved chapter.
    val restoredAnchor = remember(hash) { prefs.anchor(hash).takeIf { it >= 0 } ?: SentenceId.of(prefs.docIndex(hash), 0) }
    val anchorId = remember(hash) { mutableStateOf(restoredAnchor) }
    val docIndex = remember(hash) { mutableStateOf(SentenceId.spineIndex(restoredAnchor)) }
    LaunchedEffect(allCards) {
        if (allCards.isEmpty()) return@LaunchedEffect
        // The anchor sync first reports the card the anchor lies on and makes its first sentence the
        // anchor; the sentence in view is put back after it, so repeated typography changes keep it.
        val kept = anchorId.value
        scrollToAnchor(allCards, pagerState, anchorId)
        val keptPage = pagerState.currentPage
        launch { syncAnchorFromPage(pagerState, allCards, anchorId) }
        snapshotFlow { anchorId.value }.first { it != kept }
        if (kept >= 0 && pagerState.currentPage == keptPage) anchorId.value = kept
    }
    LaunchedEffect(hash) {
        snapshotFlow { anchorId.value }.collect { anchor ->
            docIndex.value = SentenceId.spineIndex(anchor)
            if (anchor == restoredAnchor) return@collect
            prefs.setDocIndex(hash, docIndex.value)
            prefs.setAnchor(hash, anchor)
            readingStateDao.upsert(ReadingStateEntity(hash, book.title, docIndex.value, anchor, System.currentTimeMillis()))
        }
    }

    // Orientation, brightness and keep-screen-on apply to the activity while the reader is shown.
    val orientation = prefs.orientation
    DisposableEffect(orientation) {
        val old = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = when (orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        OrientationRestore(activity, old)
    }
    val brightness = prefs.brightness
    val keepScreenOn = prefs.keepScreenOn
    DisposableEffect(brightness, keepScreenOn) {
        val window = activity?.window
        val old = window?.attributes?.screenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window?.let {
            it.attributes = it.attributes.apply { screenBrightness = brightness }
            if (keepScreenOn) it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        BrightnessRestore(window, old)
    }

    val highlights by remember(hash) { repo.observe(hash) }.collectAsState(initial = emptyMap())
    val bookmarks by remember(hash) { bookmarkDao.observe(hash) }.collectAsState(initial = emptyList())
    val currentBookmarked = currentCard != null && bookmarks.any { it.sentenceId == currentCard.firstId }

    // Sync: the URL and token are kept in SyncPrefs; an edit after opening syncs on its own.
    val syncUrl = remember { mutableStateOf(syncPrefs.url) }
    val syncToken = remember { mutableStateOf(syncPrefs.token) }
    val syncStatus = remember { mutableStateOf("") }
    // The newest edit clock a sync has seen: rows a sync pulled in are no edit to send back.
    val syncedClock = remember(hash) { mutableStateOf(Long.MIN_VALUE) }
    suspend fun markSynced() {
        syncedClock.value = latestSyncEditClock(dao.allIncludingTombstones(hash), bookmarkDao.allIncludingTombstones(hash)) ?: Long.MIN_VALUE
    }
    LaunchedEffect(hash) {
        // The first clock is what the book held when it opened; each later edit syncs, the newest
        // edit cancelling a sync still waiting.
        combine(dao.observeSyncRows(hash), bookmarkDao.observeSyncRows(hash)) { h, b -> latestSyncEditClock(h, b) }
            .distinctUntilChanged()
            .drop(1)
            .collectLatest { clock ->
                if (!syncPrefs.configured) return@collectLatest
                delay(500)
                if (clock != null && clock <= syncedClock.value) return@collectLatest
                autoSyncSynced(syncUrl, syncToken, syncStatus, dao, bookmarkDao, readingStateDao, book, context)
                markSynced()
            }
    }

    var panel by remember { mutableStateOf(Panel.NONE) }
    var showHighlights by remember { mutableStateOf(false) }
    var openFigure by remember { mutableStateOf<Piece.Figure?>(null) }
    val splitFraction = remember { mutableFloatStateOf(prefs.splitFraction) }
    LaunchedEffect(Unit) { snapshotFlow { splitFraction.floatValue }.collect { prefs.splitFraction = it } }

    if (showHighlights) {
        BackHandler { showHighlights = false }
        HighlightsScreen(dao, theme, onBack = { showHighlights = false })
        return
    }
    BackHandler(enabled = panel != Panel.NONE || openFigure != null) {
        if (panel != Panel.NONE) panel = Panel.NONE else openFigure = null
    }
    fun jumpTo(sentenceId: Long) {
        panel = Panel.NONE
        scope.launch { pagerState.scrollToPage(Paginator.cardIndexFor(allCards, sentenceId)) }
    }

    Column(Modifier.fillMaxSize().background(theme.paneBg)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ReaderButton("‹ Shelf", theme) { onBack() }
            Text(book.title, color = theme.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            ReaderButton(if (currentBookmarked) "Bookmarked" else "Bookmark", theme, currentBookmarked) {
                val card = currentCard ?: return@ReaderButton
                scope.launch { toggleBookmark(currentBookmarked, bookmarkDao, book, card.firstId, card, docIndex) }
            }
            ReaderButton("Bookmarks", theme, panel == Panel.BOOKMARKS) { panel = if (panel == Panel.BOOKMARKS) Panel.NONE else Panel.BOOKMARKS }
            ReaderButton("Search", theme, panel == Panel.SEARCH) { panel = if (panel == Panel.SEARCH) Panel.NONE else Panel.SEARCH }
            ReaderButton("Highlights", theme) { showHighlights = true }
            ReaderButton("Aa", theme, panel == Panel.SETTINGS) { panel = if (panel == Panel.SETTINGS) Panel.NONE else Panel.SETTINGS }
        }
        // Panels lie over the page, so opening one does not repaginate the book.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            var splitAreaPx by remember { mutableIntStateOf(1) }
            Column(Modifier.fillMaxSize().onSizeChanged { splitAreaPx = it.height.coerceAtLeast(1) }) {
                Box(Modifier.weight(if (openFigure != null) splitFraction.floatValue else 1f).fillMaxWidth().onSizeChanged { pageSize = it }) {
                    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                        val card = allCards[page]
                        CardView(card, theme, typography, ::styleOf, highlights, prefs.highlightStyle, prefs.highlightIntensity,
                            onFigure = { openFigure = it }) { piece ->
                            if (prefs.hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            scope.launch { toggleHighlight(repo, book, piece, theme) }
                        }
                    }
                }
                openFigure?.let { figure ->
                    Box(
                        Modifier.fillMaxWidth().height(14.dp).background(theme.hoverBg)
                            .semantics { contentDescription = "Split divider" }
                            .pointerInput(splitAreaPx, SplitDragHandler(splitAreaPx, splitFraction)),
                    ) { Text("═", color = theme.textDim, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 12.dp)) }
                    ImagePane(book.sourcePath, figure, theme, onClose = { openFigure = null }, modifier = Modifier.weight(1f - splitFraction.floatValue).fillMaxWidth())
                }
            }

            Box(Modifier.fillMaxWidth().background(theme.paneBg)) {
                when (panel) {
                    Panel.SETTINGS -> SettingsPanel(settingsTick, prefs, theme, ::change, syncUrl, syncToken, syncStatus, syncPrefs) { reason ->
                        scope.launch {
                            if (reason == "update") checkForAppUpdate(syncStatus, context)
                            else autoSync(syncUrl, syncToken, syncStatus, dao, bookmarkDao, readingStateDao, book, context, reason).also { markSynced() }
                        }
                    }
                    Panel.BOOKMARKS -> Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp)) {
                        if (bookmarks.isEmpty()) Text("No bookmarks yet.", color = theme.textDim, fontSize = 13.sp)
                        bookmarks.forEach { bm ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(bm.label, color = theme.text, fontSize = 13.sp, maxLines = 2,
                                    modifier = Modifier.weight(1f).then(tapModifier(bm.sentenceId) { jumpTo(bm.sentenceId) }))
                                ReaderButton("Remove", theme) { scope.launch { tombstoneBookmark(bookmarkDao, book, bm) } }
                            }
                        }
                    }
                    Panel.SEARCH -> {
                        var query by remember { mutableStateOf("") }
                        val hits = remember(query, piecesByDoc) { searchBook(piecesByDoc, query) }
                        Column(Modifier.fillMaxWidth().heightIn(max = 360.dp).padding(horizontal = 14.dp)) {
                            OutlinedTextField(
                                value = query, onValueChange = { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = theme.text, fontSize = 14.sp), label = { Text("Search this book") },
                            )
                            Column(Modifier.verticalScroll(rememberScrollState())) {
                                if (query.trim().length >= 2) Text("${hits.size} found", color = theme.textDim, fontSize = 12.sp)
                                hits.forEach { hit ->
                                    Text("Ch ${hit.docIndex + 1}: ${hit.piece.text}", color = theme.text, fontSize = 13.sp, maxLines = 2,
                                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).then(tapModifier(hit.piece.id) { jumpTo(hit.piece.id) }))
                                }
                            }
                        }
                    }
                    Panel.NONE -> {}
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Always one line tall, so the page keeps its height while the first cards are laid out.
            val progress = currentCard?.let { card ->
                val d = card.docIndex
                when (prefs.progressMode) {
                    "percent" -> "${bookProgressPercent(cardsPerDoc, d, card.index)}%"
                    "chapter" -> timeLeftLabel(remainingWordsInChapter(wordsByDoc, d, card.index), prefs.readingWpm.toInt()) + " in chapter"
                    "book" -> timeLeftLabel(remainingWordsInBook(wordsByDoc, d, card.index), prefs.readingWpm.toInt()) + " in book"
                    "off" -> ""
                    else -> "${bookCardOrdinal(cardsPerDoc, d, card.index)} / ${allCards.size}"
                }
            }
            Text(progress.orEmpty(), color = theme.textDim, fontSize = 12.sp, maxLines = 1)
            if (syncStatus.value.isNotBlank()) Text(syncStatus.value, color = theme.textDim, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Measures a text piece in its reading style at the page's text width, plus the gap after it. */
private class PieceMeasurer(
    private val textMeasurer: TextMeasurer,
    private val styleOf: (Piece.Text) -> TextStyle,
    private val widthPx: Int,
    private val gapPx: Int,
) : Measurer {
    override fun heightOf(piece: Piece): Int = when (piece) {
        is Piece.Text -> textMeasurer.measure(piece.text, styleOf(piece), constraints = Constraints(maxWidth = widthPx)).size.height + gapPx
        // Figures own their card and are never measured.
        is Piece.Figure -> 0
    }
}

@Composable
private fun CardView(
    card: Card,
    theme: ReadingTheme,
    typography: Typography,
    styleOf: (Piece.Text) -> TextStyle,
    highlights: Map<Long, Category>,
    highlightStyle: String,
    intensity: Float,
    onFigure: (Piece.Figure) -> Unit,
    onTap: (Piece.Text) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = typography.marginDp.dp, vertical = typography.verticalPaddingDp.dp),
        verticalArrangement = Arrangement.spacedBy(typography.paragraphSpacingDp.dp),
    ) {
        for (piece in card.pieces) {
            when (piece) {
                is Piece.Figure -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(piece.caption ?: "Figure", color = theme.text, fontSize = typography.fontSize.sp, fontStyle = FontStyle.Italic)
                    ReaderButton("Open figure", theme) { onFigure(piece) }
                }
                is Piece.Text -> {
                    val category = highlights[piece.id]
                    val mark = category?.let { theme.categoryColor(it).copy(alpha = intensity) }
                    var modifier: Modifier = Modifier.fillMaxWidth()
                    if (mark != null) {
                        modifier = when (highlightStyle) {
                            "fill" -> modifier.background(mark)
                            "underline" -> modifier.drawBehind {
                                drawLine(mark, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 2.dp.toPx())
                            }
                            "bar" -> modifier.drawBehind { drawRect(mark, size = Size(3.dp.toPx(), size.height)) }.padding(start = 8.dp)
                            else -> modifier
                        }
                    }
                    Text(
                        piece.text,
                        style = styleOf(piece),
                        color = if (mark != null && highlightStyle == "text") theme.categoryColor(category) else theme.text,
                        modifier = modifier.then(tapModifier(piece.id) { onTap(piece) }),
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingsPanel(
    @Suppress("UNUSED_PARAMETER") tick: Int,
    prefs: ReaderPrefs,
    theme: ReadingTheme,
    change: (ReaderPrefs.() -> Unit) -> Unit,
    syncUrl: androidx.compose.runtime.MutableState<String>,
    syncToken: androidx.compose.runtime.MutableState<String>,
    syncStatus: androidx.compose.runtime.MutableState<String>,
    syncPrefs: SyncPrefs,
    onAction: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for ((group, themes) in Themes.grouped()) {
            Choice(group, themes.map { it.id to it.name }, prefs.themeId, theme) { id -> change { themeId = id } }
        }
        Choice("Font", ReaderFonts.options, prefs.fontFamily, theme) { id -> change { fontFamily = id } }
        Stepper("Font size", "%.0f".format(prefs.fontSize), theme, { change { fontSize -= 1f } }) { change { fontSize += 1f } }
        Stepper("Line height", "%.2f".format(prefs.lineHeight), theme, { change { lineHeight -= 0.05f } }) { change { lineHeight += 0.05f } }
        Stepper("Weight", "%.0f".format(prefs.fontWeight), theme, { change { fontWeight -= 25f } }) { change { fontWeight += 25f } }
        Choice("Alignment", listOf("left" to "Left", "justify" to "Justify", "center" to "Center"), prefs.textAlign, theme) { v -> change { textAlign = v } }
        Stepper("Margins", "%.0f".format(prefs.marginDp), theme, { change { marginDp -= 2f } }) { change { marginDp += 2f } }
        Stepper("Paragraph spacing", "%.0f".format(prefs.paragraphSpacingDp), theme, { change { paragraphSpacingDp -= 2f } }) { change { paragraphSpacingDp += 2f } }
        Choice("Paragraph indent", listOf("on" to "On", "off" to "Off"), if (prefs.paragraphIndent) "on" else "off", theme) { v -> change { paragraphIndent = v == "on" } }
        Stepper("Vertical padding", "%.0f".format(prefs.verticalPaddingDp), theme, { change { verticalPaddingDp -= 4f } }) { change { verticalPaddingDp += 4f } }
        Choice("Highlight style", listOf("text" to "Text", "fill" to "Fill", "underline" to "Underline", "bar" to "Bar"), prefs.highlightStyle, theme) { v -> change { highlightStyle = v } }
        Stepper("Highlight intensity", "%.2f".format(prefs.highlightIntensity), theme, { change { highlightIntensity -= 0.05f } }) { change { highlightIntensity += 0.05f } }
        Choice("Orientation", listOf("system" to "System", "portrait" to "Portrait", "landscape" to "Landscape"), prefs.orientation, theme) { v -> change { orientation = v } }
        // Below 0 the window follows the system brightness.
        Stepper("Brightness", if (prefs.brightness < 0f) "System" else "%.0f%%".format(prefs.brightness * 100), theme,
            { change { brightness = if (brightness < 0.15f) -1f else brightness - 0.1f } }) { change { brightness = if (brightness < 0f) 0.5f else brightness + 0.1f } }
        Choice("Keep screen on", listOf("on" to "On", "off" to "Off"), if (prefs.keepScreenOn) "on" else "off", theme) { v -> change { keepScreenOn = v == "on" } }
        Choice("Haptics", listOf("on" to "On", "off" to "Off"), if (prefs.hapticsEnabled) "on" else "off", theme) { v -> change { hapticsEnabled = v == "on" } }
        Choice("Progress", listOf("card" to "Card", "percent" to "Percent", "chapter" to "Chapter time", "book" to "Book time", "off" to "Off"), prefs.progressMode, theme) { v -> change { progressMode = v } }
        Stepper("Reading speed", "%.0f wpm".format(prefs.readingWpm), theme, { change { readingWpm -= 20f } }) { change { readingWpm += 20f } }

        Text("Sync", color = theme.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = syncUrl.value, onValueChange = { syncUrl.value = it; syncPrefs.url = it }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = theme.text, fontSize = 13.sp), label = { Text("Sync URL") },
        )
        OutlinedTextField(
            value = syncToken.value, onValueChange = { syncToken.value = it; syncPrefs.token = it }, singleLine = true,
            modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = theme.text, fontSize = 13.sp), label = { Text("Sync token") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ReaderButton("Sync now", theme) { onAction("Synced") }
            ReaderButton("Check app update", theme) { onAction("update") }
        }
        if (syncStatus.value.isNotBlank()) Text(syncStatus.value, color = theme.textDim, fontSize = 12.sp)
    }
}

@Composable
private fun Stepper(label: String, value: String, theme: ReadingTheme, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = theme.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
        ReaderButton("$label −", theme, label = "−", onClick = onMinus)
        Text(value, color = theme.text, fontSize = 13.sp)
        ReaderButton("$label +", theme, label = "+", onClick = onPlus)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choice(title: String, options: List<Pair<String, String>>, selected: String, theme: ReadingTheme, onSelect: (String) -> Unit) {
    Text(title, color = theme.textDim, fontSize = 12.sp)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for ((id, name) in options) ReaderButton("$title: $name", theme, id == selected, label = name) { onSelect(id) }
    }
}

/** Taps call the latest [onClick], so a handler never acts on state from an earlier composition. */
@Composable
private fun tapModifier(key: Any, onClick: () -> Unit): Modifier {
    val current by rememberUpdatedState(onClick)
    return Modifier.pointerInput(key) { detectTapGestures { current() } }
}

/** A tappable chip; [key] names it (its content description when it differs from [label], what shows). */
@Composable
private fun ReaderButton(key: String, theme: ReadingTheme, selected: Boolean = false, label: String = key, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) theme.activeSentBg else theme.hoverBg)
            .then(if (key != label) Modifier.semantics { contentDescription = key } else Modifier)
            .then(tapModifier(key, onClick))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (selected) theme.activeSentText else theme.text,
        fontSize = 13.sp,
        maxLines = 1,
    )
}
