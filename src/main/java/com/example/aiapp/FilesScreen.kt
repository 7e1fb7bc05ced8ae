/*
 * Browses a setup's files through a stack of Spots, where the top one decides whether a folder
 * listing or a file pane shows. Listings are cached by path in a snapshot map that stays for the
 * whole screen. FilesScreen.go pushes spots, and leave pops them or closes the screen. The editing
 * and dirty states belong to the screen and are shared with DocPane; both are reset whenever the
 * spot changes. Files are saved against the sha256 they were read at: a 409 opens a conflict
 * dialog, and a successful write's new hash becomes the base for the next save.
 */
package com.example.aiapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A setup's files, opened over a session at [target]: folders open into their listing, files into
 * the viewer and editor. Back walks back through what was opened, then closes ([onBack]).
 */
@Composable
fun FilesScreen(settings: ServerSettings, target: FilesTarget, onBack: () -> Unit) {
    // Coroutines for refresh and create run in this scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Cached by path and kept across navigation, so going back to a folder finds its last listing.
    val listings = remember { mutableStateMapOf<String, LoadState<Listing>>() }
    // Starts at target.start. leave pops only while more than one spot is on the stack; with one
    // left it calls onBack instead.
    val stack = remember { mutableStateOf<List<Spot>>(listOf(Spot.Dir(target.start))) }
    // Shared with DocPane so that leave and go can reset them whenever the spot changes.
    val editing = remember { mutableStateOf(false) }
    val dirty = remember { mutableStateOf(false) }
    var askUnsaved by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    // Shown above the listing until a later create succeeds.
    var createError by remember { mutableStateOf<String?>(null) }
    val spot = stack.value.last()

    // Clears editing and dirty before popping, so the spot below does not inherit edit mode and
    // the unsaved draft is dropped.
    val leave = {
        editing.value = false
        dirty.value = false
        if (stack.value.size > 1) stack.value = stack.value.dropLast(1) else onBack()
    }
    // With unsaved edits it asks first; the system back and the header's Back button both go
    // through this.
    val back = { if (dirty.value) askUnsaved = true else leave() }
    // Takes every system back while the screen is shown, so the screen closes only through leave
    // reaching the bottom of the stack.
    BackHandler(onBack = back)

    Surface(Modifier.fillMaxSize()) {
        when (spot) {
            is Spot.Dir -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                FilesHeader(spot.path, target.setupName, back) {
                    GlyphButton(REFRESH_GLYPH, "Refresh", {
                        // background = false, so the folder shows as loading until the new listing
                        // arrives, unlike a background read.
                        scope.launch { FilesScreen.load(listings, settings, target, spot.path, background = false) }
                    })
                    GlyphButton(PLUS_GLYPH, "New", { creating = true })
                }
                createError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // A listing seen before shows at once while it is read again.
                LaunchedEffect(spot.path) { loadSpotListing(spot, listings, settings, target) }
                // A path with no entry yet shows the spinner.
                when (val state = listings[spot.path] ?: LoadState.Loading) {
                    is LoadState.Loading -> CircularProgressIndicator(Modifier.padding(8.dp))
                    is LoadState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    is LoadState.Loaded -> {
                        val listing = state.value
                        val entries = listing.entries
                        LazyColumn(Modifier.fillMaxSize()) {
                            // An empty folder still gets a single item, emptyListItem.
                            if (entries.isEmpty()) item(content = emptyListItem)
                            // Rows are keyed through DirEntryNameKey, so a reload that reorders
                            // entries keeps each row with its entry; the keys must be unique, as
                            // LazyColumn requires.
                            items(entries.size, key = { DirEntryNameKey(entries[it]) }) { index ->
                                DirectoryItem(index, entries, listing) { FilesScreen.go(editing, dirty, stack, it) }
                            }
                        }
                    }
                }
            }
            is Spot.Doc -> key(spot.path) {
                DocPane(settings, target, spot.path, editing, dirty, back)
            }
        }
    }

    if (creating) {
        // New entries go into the folder on top, or into the start folder when a file is on top.
        val dir = spot as? Spot.Dir ?: Spot.Dir(target.start)
        CreateDialog(
            onCreate = { name, isDirectory ->
                val path = join(dir.path, name)
                val folder = isDirectory.value
                creating = false
                scope.launch {
                    try {
                        // The create request runs on the IO dispatcher.
                        withContext(Dispatchers.IO) { createEntry(settings, target.setup, path, isDirectory) }
                        createError = null
                        openSpot(dir, folder, path, listings, settings, target, editing, dirty, stack)
                    } catch (e: ApiException) {
                        createError = e.message
                    }
                }
            },
            onDismiss = { creating = false },
        )
    }

    // Raised by back when dirty; Discard runs leave, which also clears dirty, and Cancel keeps the
    // user where they are.
    if (askUnsaved) {
        UnsavedDialog(
            onDiscard = {
                askUnsaved = false
                leave()
            },
            onCancel = { askUnsaved = false },
        )
    }
}

/** The listing and opening steps [openSpot] and [loadSpotListing] share with the screen. */
object FilesScreen {
    /**
     * Reads [path]'s listing into [listings]. In the [background] a listing already there stays
     * until the new one replaces it; otherwise it shows as loading first.
     */
    suspend fun load(
        listings: SnapshotStateMap<String, LoadState<Listing>>,
        settings: ServerSettings,
        target: FilesTarget,
        path: String,
        background: Boolean,
    ) {
        // A foreground read marks the path as loading first; a background read leaves the old
        // listing visible until it is replaced.
        if (!background) listings[path] = LoadState.Loading
        // Ends in either Loaded or the failed state from the ApiException; other exceptions
        // propagate and leave the previous value.
        listings[path] = try {
            LoadState.Loaded(withContext(Dispatchers.IO) { fetchDir(settings, target.setup, path) })
        } catch (e: ApiException) {
            LoadState.failed(e)
        }
    }

    /** Opens [spot] over the current one, out of edit mode and with nothing unsaved. */
    fun go(editing: MutableState<Boolean>, dirty: MutableState<Boolean>, stack: MutableState<List<Spot>>, spot: Spot) {
        // Resetting edit state before the push keeps a new spot from opening in edit mode.
        editing.value = false
        dirty.value = false
        stack.value = stack.value + spot
    }
}

/** Back, the folder or file shown and the setup it is on, then [actions]. */
@Composable
private fun FilesHeader(title: String, setupName: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        GlyphButton(BACK_GLYPH, label = "Back", onClick = onBack)
        Spacer(Modifier.width(GLYPH_BUTTON_MARGIN))
        Column(Modifier.weight(1f)) {
            // StartEllipsis cuts the front of a long path, so its end, the file or folder name,
            // stays visible.
            Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.StartEllipsis)
            Text(setupName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The actions come last; the weighted title column takes whatever width they leave.
        actions()
    }
}

/** One entry of a listing: its glyph, its name and what stands after it. */
@Composable
fun EntryRow(icon: String, name: String, trailing: String?, onClick: () -> Unit) {
    // The whole row takes taps, not just the name.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(icon)
        Spacer(Modifier.width(12.dp))
        // The name takes the width the trailing text leaves and is ellipsized when too long.
        Text(name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A file's size, marked when the entry is a link; nothing for a plain folder. */
fun DirEntry.trailingOf(): String? {
    // A folder gets no size, while a file gets whatever humanSize returns, which can be null.
    val size = if (isDirectory) null else humanSize(size)
    // A linked file reads "link · " followed by its size, a linked folder reads just "link", and a
    // plain folder gets null.
    return if (link) listOfNotNull("link", size).joinToString(" · ") else size
}

/** [name] inside the folder [dir]. */
fun join(dir: String, name: String): String = if (dir.endsWith("/")) dir + name else "$dir/$name"

/** A file: read, shown, and with Edit written back against the hash it was read at. */
@Composable
private fun DocPane(
    settings: ServerSettings,
    target: FilesTarget,
    path: String,
    editing: MutableState<Boolean>,
    dirty: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts as Loading until fetchDocPane replaces it.
    val state = remember { mutableStateOf<LoadState<FileContent>>(LoadState.Loading) }
    val draft = remember { mutableStateOf(TextFieldValue("")) }
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val conflict = remember { mutableStateOf<String?>(null) }
    val onDirty: (Boolean) -> Unit = { dirty.value = it }
    val onEditing: (Boolean) -> Unit = { editing.value = it }
    // Reads the file again whenever the path changes; the key around this pane already gives each
    // path its own state.
    LaunchedEffect(path) { fetchDocPane(onDirty, state, settings, target, path, draft) }
    val language = fileLanguage(path.substringAfterLast('/'))
    // Null unless a text file has loaded; Save and Edit depend on it.
    val text = (state.value as? LoadState.Loaded)?.value as? FileContent.Text

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        FilesHeader(path, target.setupName, onBack) {
            // While editing, the spot shows a spinner during a save, or Save otherwise.
            if (editing.value) {
                if (saving.value) {
                    GlyphSpinner("Saving")
                } else {
                    GlyphButton(SAVE_GLYPH, "Save", {
                        // Save is enabled only when text is present, so text is non-null when this
                        // runs; the hash passed is the one the shown version was read at.
                        saveDocPane(scope, saving, saveError, path, onDirty, onEditing, settings, target, draft, state, conflict, text!!.sha256)
                    }, enabled = text != null)
                }
            } else if (text != null && text.size <= EDIT_LIMIT) {
                GlyphButton(EDIT_GLYPH, "Edit", { onEditing(true) })
            }
        }
        saveError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when (val loaded = state.value) {
            is LoadState.Loading -> CircularProgressIndicator(Modifier.padding(8.dp))
            is LoadState.Error -> Text(loaded.message, color = MaterialTheme.colorScheme.error)
            is LoadState.Loaded -> when (val content = loaded.value) {
                is FileContent.Binary -> Text("A binary file (${humanSize(content.size) ?: "empty"}); it is not shown.")
                is FileContent.TooBig -> Text("Too big to show here (${humanSize(content.size)}).")
                is FileContent.Text -> if (editing.value) {
                    FileEditor(
                        value = draft.value,
                        onValueChange = {
                            if (it.text != draft.value.text) onDirty(true)
                            draft.value = it
                        },
                        language = language,
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                    )
                } else {
                    ScannedFile(content.content, language)
                }
            }
        }
    }

    // Overwrite goes through reloadAndSave and Reload through reloadDocPane; both buttons report
    // busy while a save runs.
    conflict.value?.let { message ->
        ConflictDialog(
            message = message,
            busy = saving.value,
            onOverwrite = {
                reloadAndSave(settings, target, path, saveError, conflict, scope, saving, onDirty, onEditing, draft, state)
            },
            onReload = {
                conflict.value = null
                scope.launch { reloadDocPane(onDirty, state, settings, target, path, draft) }
            },
            onCancel = { conflict.value = null },
        )
    }
}

/** Reads the file into [state] and its text into [draft], which then holds nothing unsaved. */
suspend fun fetchDocPane(
    onDirty: (Boolean) -> Unit,
    state: MutableState<LoadState<FileContent>>,
    settings: ServerSettings,
    target: FilesTarget,
    path: String,
    draft: MutableState<TextFieldValue>,
) {
    // Loading shows first, even when the file was shown before.
    state.value = LoadState.Loading
    state.value = try {
        val content = withContext(Dispatchers.IO) { fetchFile(settings, target.setup, path) }
        // The draft is replaced only for text content; binary and too-big files leave it as it
        // was.
        if (content is FileContent.Text) draft.value = TextFieldValue(content.content)
        // dirty is cleared only on success; after a failed read, the draft and dirty state are
        // unchanged.
        onDirty(false)
        LoadState.Loaded(content)
    } catch (e: ApiException) {
        LoadState.failed(e)
    }
}

/**
 * Writes [draft] over the version whose hash is [expected]. A file changed on the server since
 * (409) becomes the [conflict] to settle; any other failure is the [saveError].
 */
fun saveDocPane(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    path: String,
    onDirty: (Boolean) -> Unit,
    onEditing: (Boolean) -> Unit,
    settings: ServerSettings,
    target: FilesTarget,
    draft: MutableState<TextFieldValue>,
    state: MutableState<LoadState<FileContent>>,
    conflict: MutableState<String?>,
    expected: String,
) {
    // Set before the coroutine starts, so the Save button turns into a spinner right away.
    saving.value = true
    scope.launch {
        try {
            // The text stored in the new state is the draft as it was when the save began.
            val text = draft.value.text
            val written = withContext(Dispatchers.IO) { writeDocPane(settings, target, path, expected, draft) }
            // The written sha256 replaces the old one, so the next save checks against this
            // version.
            state.value = LoadState.Loaded(FileContent.Text(path, written.size, written.modified, written.sha256, text))
            saveError.value = null
            conflict.value = null
            onDirty(false)
            onEditing(false)
        } catch (e: ApiException) {
            if (e.status == 409) {
                // Falls back to a fixed message when the exception has none.
                conflict.value = e.message ?: "the file changed on the server"
            } else {
                saveError.value = e.message
            }
        } finally {
            // Cleared on every outcome, including an exception that is not an ApiException and
            // propagates.
            saving.value = false
        }
    }
}

/** Name and kind of a new entry of the folder shown. */
@Composable
private fun CreateDialog(onCreate: (String, MutableState<Boolean>) -> Unit, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // The state object itself goes to onCreate, not its value.
    val isDirectory = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New file or folder") },
        text = {
            Column {
                // Create stays disabled while the name is blank, and the name is trimmed before it
                // is used.
                OutlinedTextField(value = name, onValueChange = { name = it }, label = nameLabel, singleLine = true)
                Row {
                    // The File and Folder chips set one flag, so exactly one of them shows
                    // selected.
                    FilterChip(selected = !isDirectory.value, onClick = { isDirectory.value = false }, label = { Text("File") })
                    Spacer(Modifier.width(8.dp))
                    FilterChip(selected = isDirectory.value, onClick = { isDirectory.value = true }, label = { Text("Folder") })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onCreate(name.trim(), isDirectory) }, enabled = name.isNotBlank()) { Text("Create") }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = filesCancelButtonLabel) },
    )
}
