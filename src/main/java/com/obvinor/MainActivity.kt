/*
 * Runs the app's start screen. It lists recent books and built-in articles, checks for an app
 * update, and opens a chosen book in the reader. A URI picked from the system picker, passed in by
 * the launching intent or tapped in the recent list goes into pickedUri, and a keyed effect hands
 * it to the opening code. prepareBook parses the file once to learn its content hash, stores a
 * copy under files/books named by that hash, and parses that copy again. It then records the book
 * in the Room database and in the recent list. When a book is set in openBook, App shows
 * ReaderScreen instead of the shelf until back or onBack clears openBook and pickedUri.
 */
package com.obvinor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.room.Room
import com.obvinor.data.AppLog
import com.obvinor.data.AppUpdater
import com.obvinor.data.BookDao
import com.obvinor.data.BookEntity
import com.obvinor.data.BookUpload
import com.obvinor.data.BuiltInArticle
import com.obvinor.data.BuiltInLibrary
import com.obvinor.data.HighlightRepository
import com.obvinor.data.RecentBooks
import com.obvinor.data.StudyDb
import com.obvinor.data.SyncPrefs
import com.obvinor.epub.EpubBook
import com.obvinor.epub.EpubParser
import com.obvinor.text.PlainTextParser
import com.obvinor.text.ReaderFileType
import com.obvinor.ui.ReaderScreen
import com.obvinor.ui.Themes
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The updater is initialised before setContent, so it is set up before App composes and its first
 * update check runs.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUpdater.init(applicationContext)
        setContent { App() }
    }
}

/**
 * Screen state lives in remembered holders that survive recomposition. Most effects are keyed on
 * one of them, so changing that value is what starts loading.
 */
@Composable
fun App() {
    val context = LocalContext.current
    val theme = Themes.get("claude-mobile")
    val scope = rememberCoroutineScope()
    val recentBooks = remember { RecentBooks(context) }
    val syncPrefs = remember { SyncPrefs(context) }
    val db = remember {
        // Migrations must chain without gaps from version 1 to 8. With no destructive fallback,
        // Room throws when it opens an older database and finds no path.
        Room.databaseBuilder(context, StudyDb::class.java, "study.db")
            .addMigrations(
                StudyDb.MIGRATION_1_2,
                StudyDb.MIGRATION_2_3,
                StudyDb.MIGRATION_3_4,
                StudyDb.MIGRATION_4_5,
                StudyDb.MIGRATION_5_6,
                StudyDb.MIGRATION_6_7,
                StudyDb.MIGRATION_7_8
            )
            .build()
    }
    // Each DAO is keyed on the database instance, so all of them come from the one Room database
    // built above.
    val dao = remember(db) { db.highlights() }
    val bookmarkDao = remember(db) { db.bookmarks() }
    val bookDao = remember(db) { db.books() }
    val readingStateDao = remember(db) { db.readingStates() }
    val repository = remember(dao) { HighlightRepository(dao) }
    val builtInArticles = remember { BuiltInLibrary.oliverKellArticles(context) }
    // Both the State holder and a delegated var are kept. The holder is passed to helper functions
    // so they can write the value, and the var keeps reads and writes short inside this
    // composable.
    val pickedUriState = remember { mutableStateOf<Uri?>(null) }
    var pickedUri by pickedUriState
    val selectedBuiltInArticleState = remember { mutableStateOf<BuiltInArticle?>(null) }
    var selectedBuiltInArticle by selectedBuiltInArticleState
    val openBookState = remember { mutableStateOf<EpubBook?>(null) }
    var openBook by openBookState
    val importMessageState = remember { mutableStateOf<String?>(null) }
    var importMessage by importMessageState
    val updateMessageState = remember { mutableStateOf<String?>(null) }
    var updateMessage by updateMessageState
    val availableUpdateState = remember { mutableStateOf<AppUpdater.UpdateInfo?>(null) }
    var availableUpdate by availableUpdateState
    // The list is read once from storage here. It is read again only where this code or a helper
    // assigns recentEntries, as after Remove.
    val recentEntriesState = remember { mutableStateOf(recentBooks.list()) }
    var recentEntries by recentEntriesState
    var articleSearch by remember { mutableStateOf("") }
    // The data URI of the intent that started the activity is captured once, on first composition.
    // It is null when the app was opened without a file.
    val launchUri = remember { (context as? MainActivity)?.intent?.data }

    // OpenDocument returns null when the user cancels, and then nothing changes.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            // Any failure to take a persistable read grant is ignored, and the file still opens
            // with the grant the picker gave.
            context.persistReadPermission(uri)
            pickedUri = uri
            importMessage = "Reading..."
        }
    }

    LaunchedEffect(launchUri) {
        // A URI from the launch intent is used only while nothing is picked or open. It never
        // replaces a book the user already chose.
        if (launchUri != null && pickedUri == null && openBook == null) {
            importMessage = "Reading..."
            pickedUri = launchUri
        }
    }

    LaunchedEffect(Unit) {
        // Checks only when neither an update nor a message is set yet. This effect runs once per
        // entry into composition.
        if (availableUpdate == null && updateMessage == null) {
            updateMessage = "Checking for updates..."
            runCatching {
                // takeIf turns a result that is not newer into null, so onSuccess hides the update
                // card and clears the checking message.
                AppUpdater.check().takeIf { it.isNewer }
            }.onSuccess { update ->
                availableUpdate = update
                updateMessage = null
            }.onFailure { error ->
                updateMessage = error.message
            }
        }
    }

    // This effect is keyed on pickedUri, so setting the same URI again does not rerun it. A failed
    // open leaves its message and resets pickedUri to null so the same file can be picked again.
    LaunchedEffect(pickedUri) {
        if (pickedUri == null) return@LaunchedEffect
        // The helper gets State holders, not values, so it sets openBook and the message itself.
        // openBook, read on the next line, shows whether it succeeded.
        openPickedBook(pickedUriState, openBookState, importMessageState, context, bookDao, syncPrefs, recentBooks, recentEntriesState)
        if (openBook == null) pickedUri = null
    }

    // openBuiltInArticle clears the selected article on success and on failure, so tapping the
    // same article again retriggers this effect.
    LaunchedEffect(selectedBuiltInArticle) {
        // This also runs on first composition, when no article is selected yet.
        openBuiltInArticle(recentBooks, syncPrefs, context, selectedBuiltInArticleState, importMessageState, bookDao, openBookState, recentEntriesState)
    }

    // The delegated property is copied to a local so the null check smart-casts for ReaderScreen.
    val activeBook = openBook
    if (activeBook != null) {
        // System back and the reader's own back both clear openBook and pickedUri. Clearing
        // pickedUri means picking the same file again changes the key and reopens it.
        BackHandler {
            openBook = null
            pickedUri = null
        }
        ReaderScreen(
            book = activeBook,
            repo = repository,
            dao = dao,
            bookmarkDao = bookmarkDao,
            readingStateDao = readingStateDao,
            onBack = {
                openBook = null
                pickedUri = null
            }
        )
        // Returning early keeps the shelf out of composition while a book is open.
        return
    }

    // Recomputed only when the list or the search text changes. The query is trimmed and matched
    // case-insensitively against title or group, so "  ABC " matches a group named "abc setups".
    val filteredArticles = remember(builtInArticles, articleSearch) {
        val query = articleSearch.trim()
        if (query.isBlank()) {
            builtInArticles
        } else {
            builtInArticles.filter {
                it.title.contains(query, ignoreCase = true) ||
                    it.group.contains(query, ignoreCase = true)
            }
        }
    }

    Box(
        Modifier.fillMaxSize().background(theme.paneBg),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Study Reader", color = theme.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                "Bookshelf for EPUB, Markdown, text, and Oliver Kell articles.",
                color = theme.textDim,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Text(
                "Open book",
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(theme.activeSentBg)
                    .pointerInput(Unit) {
                        detectTapGestures {
                            picker.launch(arrayOf("application/epub+zip", "text/plain", "text/markdown", "*/*"))
                        }
                    }
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                color = theme.activeSentText,
                fontSize = 16.sp
            )
            Text(
                "Check update",
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(theme.hoverBg)
                    .pointerInput(Unit) { checkForUpdateOnTap(scope, updateMessageState, availableUpdateState) }
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                color = theme.textDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The card exists only while an update newer than the installed app has been found.
            availableUpdate?.let { update ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(theme.hoverBg)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Update available", color = theme.text, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${update.versionName} (${update.versionCode}) is ready. Tap once, then confirm Android install.",
                        color = theme.textDim,
                        fontSize = 12.sp
                    )
                    Text(
                        "Update app",
                        modifier = Modifier
                            .clip(RoundedCornerShape(18.dp))
                            .background(theme.activeSentBg)
                            .pointerInput(update.versionCode) { downloadUpdateOnTap(update, scope, updateMessageState, context) }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                        color = theme.activeSentText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The checking text, a failure message from the check, or anything the tap helpers set
            // is shown here.
            updateMessage?.let {
                Text(it, color = theme.textDim, fontSize = 12.sp)
            }

            if (recentEntries.isNotEmpty()) {
                Text("Recent Books", color = theme.textDim, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the first five entries are shown, in the order recentBooks.list()
                    // returns them.
                    recentEntries.take(5).forEach { entry ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(theme.hoverBg)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                entry.title,
                                color = theme.text,
                                fontSize = 14.sp,
                                modifier = Modifier
                                    .weight(1f)
                                    .pointerInput(entry.uri) {
                                        detectTapGestures {
                                            // Setting pickedUri starts the keyed effect above. On
                                            // this screen pickedUri is null after a close or a
                                            // failed open, so the key always changes.
                                            pickedUri = entry.uri.toUri()
                                            importMessage = "Reading..."
                                        }
                                    }
                            )
                            Text(
                                "Remove",
                                color = theme.textDim,
                                fontSize = 12.sp,
                                modifier = Modifier.pointerInput(entry.uri) {
                                    detectTapGestures {
                                        // The entry is dropped from storage, and the state is
                                        // reread so the row disappears.
                                        recentBooks.forget(entry.uri)
                                        recentEntries = recentBooks.list()
                                    }
                                }
                            )
                        }
                    }
                }
            }

            // The count in the header is the full article total, not the number left after
            // filtering.
            if (builtInArticles.isNotEmpty()) {
                Text(
                    "Oliver Kell Articles (${builtInArticles.size})",
                    color = theme.textDim,
                    fontSize = 12.sp,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = articleSearch,
                    onValueChange = { articleSearch = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = theme.text, fontSize = 14.sp),
                    label = { Text("Search article titles") }
                )
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    filteredArticles.forEach { article ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(theme.hoverBg)
                                .pointerInput(article.id) {
                                    detectTapGestures {
                                        // Selecting an article starts the effect keyed on
                                        // selectedBuiltInArticle, which opens it.
                                        selectedBuiltInArticle = article
                                        importMessage = "Opening..."
                                    }
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(article.title, color = theme.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(article.group, color = theme.textDim, fontSize = 11.sp)
                        }
                    }
                    // Shown only when the search text excludes every article.
                    if (filteredArticles.isEmpty()) {
                        Text("No matching articles.", color = theme.textDim, fontSize = 12.sp)
                    }
                }
            }

            // Progress or error text from opening a book stays visible here until other code
            // replaces it.
            importMessage?.let {
                Text(it, color = theme.textDim, fontSize = 13.sp)
            }
        }
    }
}

// Parses the source to learn its hash, stores a copy in app storage and reparses that copy.
suspend fun prepareBook(
    context: Context,
    bookDao: BookDao,
    recentBooks: RecentBooks,
    tempFile: File,
    displayName: String,
    fileType: ReaderFileType
): Pair<EpubBook, BookUpload> {
    // The first parse only supplies the content hash that names the stored copy. Its book is
    // thrown away. A PDF or unsupported type throws here before anything is copied or saved.
    val temp = when (fileType) {
        ReaderFileType.EPUB -> EpubParser.parse(tempFile)
        ReaderFileType.MARKDOWN, ReaderFileType.TEXT ->
            PlainTextParser.parse(tempFile, displayName.substringBeforeLast('.'))
        ReaderFileType.PDF, ReaderFileType.UNSUPPORTED ->
            throw IllegalStateException("Unsupported file. Open an EPUB, Markdown, or text file.")
    }
    // The same content always maps to the same stored file, so importing a book twice reuses one
    // copy.
    val persistentFile = context.persistentBookFile(temp.contentHash, displayName, fileType)
    // A copy already there with the same byte length is treated as identical and not rewritten.
    // For example, a 2,048-byte file imported again whose copy is also 2,048 bytes is skipped.
    if (!persistentFile.exists() || persistentFile.length() != tempFile.length()) {
        tempFile.copyTo(persistentFile, overwrite = true)
    }
    // Reopening the stored copy (a recent entry) keeps the title it was imported under.
    val storedTitle = if (displayName == persistentFile.name) bookDao.find(temp.contentHash)?.title else null
    // The book is parsed again from the stored copy, so the returned book and its data come from
    // the file that outlives the temp file. EPUB titles come from the parser and ignore
    // storedTitle.
    val book = when (fileType) {
        ReaderFileType.EPUB -> EpubParser.parse(persistentFile)
        ReaderFileType.MARKDOWN, ReaderFileType.TEXT ->
            PlainTextParser.parse(persistentFile, storedTitle ?: displayName.substringBeforeLast('.'))
        ReaderFileType.PDF, ReaderFileType.UNSUPPORTED ->
            throw IllegalStateException("Unsupported file. Open an EPUB, Markdown, or text file.")
    }
    val now = System.currentTimeMillis()
    // sha256 and bookHash both hold the parser's content hash. Upserting keyed on it turns a
    // reimport into an update of one row.
    val entity = BookEntity(
        bookHash = book.contentHash,
        title = book.title,
        fileName = safeBookFileName(displayName, fileType),
        fileType = fileType.cloudName,
        localPath = persistentFile.absolutePath,
        sizeBytes = persistentFile.length(),
        sha256 = book.contentHash,
        importedAt = now,
        updatedAt = now
    )
    bookDao.upsert(entity)
    // The log keeps only the first 12 hash characters and 80 title characters.
    AppLog.write(
        context,
        "book_imported",
        "hash=${book.contentHash.take(12)} type=${entity.fileType} size=${entity.sizeBytes} title=${entity.title.take(80)}"
    )
    // The recent entry stores a file URI to the stored copy, not the picker's URI. openBookInput
    // allows this because the copy is under the books directory.
    recentBooks.remember(book.title, persistentFile.toUri().toString())
    // The upload record points at the stored copy and reuses the cleaned file name and type name
    // from the entity.
    return book to BookUpload(
        bookHash = book.contentHash,
        title = book.title,
        fileName = entity.fileName,
        fileType = entity.fileType,
        sizeBytes = entity.sizeBytes,
        sha256 = book.contentHash,
        file = persistentFile
    )
}

/**
 * Falls back to the last path segment when the query throws, returns no cursor or returns an empty
 * cursor. The result is null only if the URI has no path either.
 */
fun Context.displayName(uri: Uri): String? =
    runCatching {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/')

/**
 * takePersistableUriPermission throws when the URI offers no persistable grant. runCatching drops
 * that error, so opening goes on.
 */
private fun Context.persistReadPermission(uri: Uri) {
    runCatching {
        contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
    }
}

/**
 * File URIs are checked by their canonical path, so "..", or a symlink, cannot reach past the
 * check.
 */
fun Context.openBookInput(uri: Uri): InputStream {
    if (uri.scheme == "file") {
        val path = uri.path ?: error("Missing local file path")
        val file = File(path).canonicalFile
        val booksDir = File(filesDir, "books").canonicalFile
        val appDataDir = File(applicationInfo.dataDir).canonicalFile
        // Files inside the app's own data directory are refused unless they are under files/books.
        // For example, the study.db database file is rejected, while files/books/<hash>.epub or a
        // file on shared storage opens.
        if (file.startsWith(appDataDir) && !file.startsWith(booksDir)) {
            error("Could not read selected file")
        }
        return FileInputStream(file)
    }
    // A provider that returns no stream is reported with the same message as a refused local file.
    return contentResolver.openInputStream(uri) ?: error("Could not read selected file")
}

/**
 * Names the copy by hash plus an extension taken from the display name. So "notes.md" and
 * "notes.markdown" with the same content become two different files.
 */
private fun Context.persistentBookFile(
    hash: String,
    displayName: String,
    fileType: ReaderFileType
): File {
    val dir = File(filesDir, "books").apply { mkdirs() }
    val extension = safeBookExtension(displayName, fileType)
    return File(dir, "$hash.$extension")
}

/**
 * These strings are what BookEntity.fileType and BookUpload.fileType store.
 */
private val ReaderFileType.cloudName: String
    get() = when (this) {
        ReaderFileType.EPUB -> "epub"
        ReaderFileType.MARKDOWN -> "markdown"
        ReaderFileType.TEXT -> "text"
        ReaderFileType.PDF -> "pdf"
        ReaderFileType.UNSUPPORTED -> "unsupported"
    }

private fun safeBookFileName(displayName: String, fileType: ReaderFileType): String {
    // Path separators, characters reserved in file names and control characters all become
    // underscores. For example, "a/b:c" becomes "a_b_c".
    val cleaned = displayName.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").trim()
    val safe = cleaned.ifBlank { "book" }
    // A name with a dot is cut to 180 characters. A name without one is cut to 170 and given an
    // extension worked out from the raw display name. So "Notes" as Markdown becomes "Notes.md".
    return if (safe.contains('.')) safe.take(180) else "${safe.take(170)}.${safeBookExtension(displayName, fileType)}"
}

private fun safeBookExtension(displayName: String, fileType: ReaderFileType): String {
    // A query part is dropped, then the last extension is lowercased. For example, "Book.EPUB?x=1"
    // gives "epub".
    val ext = displayName.substringBefore('?').substringAfterLast('.', "").lowercase()
    return when {
        // Only these five extensions are kept as given. Any other extension, such as "pdf" on a
        // text file, is replaced by the one for the type, with "txt" as the default.
        ext in setOf("epub", "md", "markdown", "txt", "text") -> ext
        fileType == ReaderFileType.EPUB -> "epub"
        fileType == ReaderFileType.MARKDOWN -> "md"
        else -> "txt"
    }
}
