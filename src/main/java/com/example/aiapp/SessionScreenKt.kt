package com.example.aiapp

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.wgapplink.ServerSettings
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

private val LOADING_SPINNER = 48.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SessionScreen(
    settings: ServerSettings,
    summary: SessionSummary,
    onBack: () -> Unit,
    onFiles: (FilesTarget) -> Unit,
    share: ShareRequest? = null,
    onShareTaken: () -> Unit = {},
) {
    DebugStats.count("session screen recomposed")
    val scope = rememberCoroutineScope()
    val hold = remember { TopEdgeHold() }
    val items = remember { mutableStateOf(emptyList<TranscriptItem>()) }
    val status = remember { mutableStateOf(summary.status) }
    val contextTokens = remember(summary.id) { mutableStateOf(summary.contextTokens) }
    val compactingSince = remember { mutableStateOf<Double?>(null) }
    val compactingFor = remember { mutableStateOf<Long?>(null) }
    val streamError = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val processBusy = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val input = remember(summary.id) { mutableStateOf(atEnd(loadDraft(context, summary.id))) }
    val pendingModelSwitch = remember { mutableStateOf<String?>(null) }
    val pickedCommand = remember { mutableStateOf<String?>(null) }
    val selection = rememberSelectionState()
    val hasSelection = selection.selectedTexts.isNotEmpty()
    val expandedTools = remember { mutableStateOf(emptySet<String>()) }
    val expandedGroups = remember { mutableStateOf(emptySet<String>()) }
    val everGrouped = remember { mutableStateOf(emptySet<String>()) }
    val expandedReplies = remember { mutableStateOf(emptySet<Long>()) }
    val expandedThinking = remember { mutableStateOf(emptySet<String>()) }
    val viewingImage = remember { mutableStateOf<String?>(null) }
    val pendingAttachments = remember { mutableStateOf(emptyList<String>()) }
    val title = remember(summary.id) { mutableStateOf(summary.title) }
    val model = remember { mutableStateOf(summary.model) }
    val permissionMode = remember { mutableStateOf(summary.permissionMode ?: "auto") }
    val offeredModels = remember { mutableStateOf(emptyList<String>()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lastSeq = remember { AtomicLong(0L) }
    // Bumped to throw away the loaded transcript and load it again.
    val reloadTick = remember(summary.id) { mutableIntStateOf(0) }
    val cache = remember(settings) { TranscriptCache(cacheRoot(context, settings)) }
    // The source, the probe flags and the saved anchor all key on reloadTick, so a reload starts
    // from a fresh source and reads the anchor again instead of reusing the old state.
    val source = remember(summary.id, reloadTick.intValue) {
        TranscriptSource(settings, summary.id, cache.session(summary.id))
    }
    val probePassed = remember(summary.id, reloadTick.intValue) { mutableStateOf(false) }
    val probing = remember(summary.id, reloadTick.intValue) { mutableStateOf(true) }
    val oldestSeq = remember { mutableLongStateOf(0L) }
    // The anchor is read once per session and reload. While it is non-null, the list stays hidden
    // and the spinner shows until the restore pass below finishes.
    val savedAnchor = remember(summary.id, reloadTick.intValue) { loadScrollAnchor(context, summary.id) }
    val restoring = remember(summary.id, reloadTick.intValue) { mutableStateOf(savedAnchor != null) }
    val queued = remember { mutableStateOf(emptyList<QueuedMessage>()) }
    val waitingCommands = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val working = sessionWorking(status.value)
    val moreHistory = remember { mutableStateOf(true) }
    val loadingHistory = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val replies = remember(summary.id) { ParsedReplies() }
    val listState = remember(summary.id) { LazyListState() }
    // This is true whenever the list cannot scroll backward. Live events arriving while it is
    // false are held back and only applied once it turns true again.
    val atNewest = remember { derivedStateOf { !listState.canScrollBackward } }
    val held = remember { mutableStateOf(emptyList<SeqEvent>()) }
    val rows = remember(items.value) { groupToolRuns(items.value) }
    val warmedTick = remember { mutableIntStateOf(0) }
    // warmedTick is a key here because parsing replies does not change rows, and the units still
    // have to be rebuilt once the parsed replies exist.
    val units = remember(rows, expandedReplies.value, warmedTick.intValue) {
        transcriptUnits(rows, replies, expandedReplies.value)
    }
    // Parses replies that are not parsed yet, then bumps the tick so the units rebuild.
    LaunchedEffect(rows) {
        val unwarmed = unwarmedReplies(rows, replies)
        if (unwarmed.isNotEmpty()) {
            warm(replies, unwarmed)
            warmedTick.intValue++
        }
    }
    val currentUnits = rememberUpdatedState(units)
    val touch = remember { LastTouch() }
    // A tool group seen for the first time opens when it holds an already expanded tool.
    LaunchedEffect(rows) {
        // Each group is considered only the first time it appears. After that, a group the user
        // collapses is never reopened because one of its tools is expanded.
        val fresh = rows.filterIsInstance<TranscriptRow.Tools>().filter { it.id !in everGrouped.value }
        if (fresh.isEmpty()) return@LaunchedEffect
        expandedGroups.value = expandedGroups.value +
            fresh.filter { group -> group.calls.any { it.id in expandedTools.value } }.map { it.id }
        everGrouped.value = everGrouped.value + fresh.map { it.id }
    }
    LaunchedEffect(compactingSince.value) {
        val since = compactingSince.value
        if (since == null) {
            compactingFor.value = null
            return@LaunchedEffect
        }
        while (true) {
            // compactingSince is in seconds, so milliseconds are divided by 1000. For example,
            // since = 1000.5 and now = 1010.2 gives 9. A clock behind the start time gives 0
            // rather than a negative count.
            compactingFor.value = (System.currentTimeMillis() / 1000.0 - since).toLong().coerceAtLeast(0L)
            delay(1000L)
        }
    }
    LaunchedEffect(summary.id, reloadTick.intValue) {
        // The fold runs on the IO dispatcher only to parse replies off the main thread, and usage
        // deltas are left out of it. The state the screen shows is built by applyEvent on the main
        // thread afterwards.
        suspend fun open(page: List<SeqEvent>) {
            withContext(Dispatchers.IO) {
                var folded = emptyList<TranscriptItem>()
                for (event in page) {
                    if (event.event !is SessionEvent.UsageDelta) {
                        folded = foldEvent(folded, event)
                    }
                }
                warm(replies, folded)
            }
            for (event in page) {
                applyEvent(
                    lastSeq, contextTokens, model, permissionMode, status, compactingSince, atNewest, held,
                    oldestSeq, moreHistory, queued, waitingCommands, items, event,
                )
            }
        }
        // Shows the cached transcript first; falls back to a fresh load when the cache is not usable.
        try {
            val cached = withContext(Dispatchers.IO) { source.cached() }
            if (cached != null) {
                open(cached)
                // Status, model and permission mode come from the summary rather than from the
                // cached events, which can be older than the summary. A compacting start is kept
                // only if the summary still says compacting.
                status.value = summary.status
                model.value = summary.model
                permissionMode.value = summary.permissionMode ?: "auto"
                if (summary.status != "compacting") {
                    compactingSince.value = null
                }
                // With a saved anchor, ready waits until the anchor has been scrolled to, so the
                // cached list is not shown at the wrong position.
                if (savedAnchor == null) {
                    ready.value = true
                }
            }
            // The usable check only runs when something was cached; with no cache the code goes
            // straight to a full load.
            val usable = cached != null && withContext(Dispatchers.IO) { source.usable() }
            if (usable) {
                probePassed.value = true
            } else {
                // The cached items were already shown, so they are dropped and lastSeq goes back
                // to zero before the fresh load. The load then starts from the same state as a
                // first open.
                if (cached != null) {
                    dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands)
                    lastSeq.set(0L)
                }
                open(withContext(Dispatchers.IO) { source.load() })
                probePassed.value = true
            }
        } catch (e: ApiException) {
            streamError.value = e.message
        } finally {
            // Probing ends even on failure, since the live stream waits for it to finish.
            probing.value = false
        }
        // Loads older pages until the saved scroll anchor is in the list, then scrolls to it.
        try {
            val anchor = savedAnchor
            if (anchor != null) {
                // The loop stops when the anchor row is loaded, when no history is left, or when a
                // page brings nothing more.
                while (moreHistory.value && anchorRow(items, anchor.seq) == null) {
                    // The page is sized to reach the anchor in one request with some margin. For
                    // example, oldestSeq 1200 and anchor 1000 give gap 200 and a page of 600. A
                    // gap of 5000 is capped at 4000.
                    val gap = oldestSeq.longValue - anchor.seq
                    val more = if (gap < 0L) {
                        // A negative gap means the anchor is newer than the oldest loaded event
                        // yet was not found, so a default-sized page is requested.
                        loadOlderPage(replies, oldestSeq, source, moreHistory, items)
                    } else {
                        loadOlderPage(
                            replies, oldestSeq, source, moreHistory, items,
                            (gap + 400L).coerceIn(1L, 4000L).toInt(), false,
                        )
                    }
                    if (!more) break
                }
                val row = anchorRow(items, anchor.seq)
                if (row != null) {
                    // Units are rebuilt after parsing finishes, which can be later than items
                    // changing. This waits until the row appears in the units, so the !! never
                    // sees null.
                    val index = snapshotFlow { unitIndexFor(currentUnits.value, row, anchor.unit) }
                        .first { it != null }!!
                    listState.scrollToItem(index + 1, anchor.offset)
                }
            }
        } catch (e: ApiException) {
            streamError.value = e.message
        }
        // These flags are cleared even when restoring failed, so the spinner never stays up after
        // an error.
        restoring.value = false
        ready.value = true
        // The first older page is only fetched here when there is no anchor, since restoring
        // already loads older pages. loadingHistory keeps onLayout from starting a second load at
        // the same time, and a failure here is ignored.
        if (savedAnchor == null && moreHistory.value && !loadingHistory.value) {
            loadingHistory.value = true
            try {
                loadOlderPage(replies, oldestSeq, source, moreHistory, items)
            } catch (e: ApiException) {
            } finally {
                loadingHistory.value = false
            }
        }
        // The cache is written only after the load and the restore have run.
        withContext(Dispatchers.IO) { source.saveTo(cache, summary) }
    }
    // Live following starts only once the transcript is ready and the probe has ended.
    // repeatOnLifecycle stops it below STARTED and restarts it on return.
    LaunchedEffect(summary.id, ready.value, reloadTick.intValue, lifecycleOwner) {
        if (!ready.value) return@LaunchedEffect
        snapshotFlow { probing.value }.first { !it }
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            followLive(
                lastSeq, source, probePassed, replies, items, held, oldestSeq, moreHistory, queued,
                waitingCommands, contextTokens, model, permissionMode, status, compactingSince, atNewest,
                streamError,
            )
        }
    }
    // Each source is closed when a new one replaces it after a session change or reload, and when
    // the screen leaves.
    DisposableEffect(summary.id, reloadTick.intValue) {
        onDispose { source.close() }
    }
    LaunchedEffect(summary.id, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            markSeen(context, summary)
        }
    }
    LaunchedEffect(listState) {
        // Held events are released only while the newest end is in view, so a reader scrolled back
        // is not shifted.
        snapshotFlow { atNewest.value && held.value.isNotEmpty() }.collect { release ->
            if (release) releaseHeld(held, oldestSeq, moreHistory, queued, waitingCommands, items)
        }
    }
    // Remembers the scroll position once scrolling settles.
    LaunchedEffect(listState) {
        // The flow gives null while a scroll is in progress, so only settled positions are saved.
        snapshotFlow {
            if (listState.isScrollInProgress) {
                null
            } else {
                Triple(
                    listState.firstVisibleItemIndex,
                    listState.firstVisibleItemScrollOffset,
                    listState.canScrollBackward,
                )
            }
        }.drop(1).collect { position -> saveAnchor(context, summary, restoring, currentUnits, position) }
    }
    // Item sizes are kept per session and start empty when the session changes.
    val unitSizes = remember(summary.id) { HashMap<Any, Int>() }
    // The layout watcher restarts when moreHistory changes, so it sees the current value.
    LaunchedEffect(listState, moreHistory.value) {
        snapshotFlow { listState.layoutInfo }.collect { info ->
            onLayout(
                info, unitSizes, restoring, moreHistory, loadingHistory, currentUnits, replies, oldestSeq,
                source, items,
            )
        }
    }
    LaunchedEffect(summary.setupName, summary.provider) {
        // If fetching models fails, the list is empty and the model picker is hidden.
        offeredModels.value = try {
            withContext(Dispatchers.IO) { fetchModels(settings, summary) }
        } catch (e: Exception) {
            emptyList()
        }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            attach(scope, context, settings, summary, pendingAttachments, actionError, uri)
        }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            attach(scope, context, settings, summary, pendingAttachments, actionError, uri)
        }
    }
    LaunchedEffect(share) {
        if (share == null) return@LaunchedEffect
        // The share is reported as taken before it is handled, so it is not attached a second
        // time.
        onShareTaken()
        for (uri in share.uris) {
            attach(scope, context, settings, summary, pendingAttachments, actionError, uri)
        }
        val text = share.text
        if (text != null) {
            // Shared text is added on a new line after existing text. For example, "hi" plus
            // "note" becomes "hi\nnote". Blank input is replaced outright.
            input.value = atEnd(if (input.value.text.isNotBlank()) input.value.text + "\n" + text else text)
            saveDraft(context, summary.id, input.value.text)
        }
    }
    val feed = rememberUsageFeed(settings)
    val usage = feed.forSetup(summary.setup)
    RecordFrames()
    val showUsage = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val composerHeight = remember { mutableIntStateOf(0) }
    val ime = WindowInsets.ime
    val navigationBars = WindowInsets.navigationBars
    val imeVisible = WindowInsets.isImeVisible
    val copyReport: () -> Unit = {
        buildAndCopyReport(context, rows, units, listState, items, expandedTools, expandedGroups)
    }
    val onExport: () -> Unit = {
        exportReport(scope, showSettings, context, listState, rows, units, items, expandedTools, expandedGroups)
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphButton(BACK_GLYPH, "Back", onBack)
                Spacer(Modifier.width(GLYPH_BUTTON_MARGIN))
                Column(Modifier.weight(1f)) {
                    Text(title.value, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${summary.setupName} \u00b7 ${summary.provider}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row {
                    GlyphButton(USAGE_GLYPH, "Usage", { showUsage.value = true }, tint = usageGlyphColour(usage))
                    GlyphButton(FOLDER_GLYPH, "Files", { openFiles(onFiles, summary) })
                    GlyphButton(SETTINGS_GLYPH, "Session settings", { showSettings.value = true })
                }
            }
            SessionUsageBar(usage)
            val error = streamError.value ?: actionError.value
            if (error != null) {
                Text(
                    error,
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val restoringNow = restoring.value
            val showList = !restoringNow
            // The composer floats over this box, so its measured height is reserved at the bottom.
            // IME padding is added only while the keyboard is visible.
            Box(
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = with(LocalDensity.current) { composerHeight.intValue.toDp() })
                    .then(if (imeVisible) Modifier.imePadding() else Modifier),
            ) {
                Box(Modifier.fillMaxSize()) {
                    TranscriptList(
                        units,
                        listState,
                        moreHistory.value,
                        selection,
                        // Laid out but not drawn while the saved position is being restored.
                        Modifier.fillMaxSize().drawWithContent { if (showList) drawContent() },
                        { QueuedRows(queued, waitingCommands, settings, summary, scope, viewingImage) },
                        { unit ->
                            TranscriptUnitRow(
                                replies, hasSelection, selection, settings, summary, hold, listState, touch,
                                expandedReplies, viewingImage, expandedThinking, scope, expandedGroups,
                                expandedTools, actionError, unit,
                            )
                        },
                    )
                }
                if (!ready.value || restoringNow) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center).size(LOADING_SPINNER))
                }
                if (!atNewest.value) {
                    Surface(
                        onClick = { jumpToLatest(scope, listState) },
                        modifier = Modifier.align(Alignment.BottomCenter)
                            .padding(bottom = 12.dp)
                            .semantics { contentDescription = "Jump to latest" },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Text("\u2193", Modifier.padding(12.dp))
                    }
                }
            }
        }
        Column(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onSizeChanged { composerHeight.intValue = it.height }
                // Lifts the composer above the keyboard, less the navigation bar it already clears.
                .graphicsLayer {
                    // The navigation bar inset is subtracted because the composer already sits
                    // above it. For example, an IME bottom of 900 px with a 60 px bar moves the
                    // composer up 840 px. The result is never a downward shift.
                    translationY = if (imeVisible) {
                        -(ime.getBottom(this) - navigationBars.getBottom(this)).coerceAtLeast(0).toFloat()
                    } else {
                        0f
                    }
                }
                .background(MaterialTheme.colorScheme.background),
        ) {
            val target = pendingModelSwitch.value
            if (target != null) {
                ModelSwitchWarning(
                    modelLabel(model.value),
                    modelLabel(target),
                    { pendingModelSwitch.value = null },
                    {
                        pendingModelSwitch.value = null
                        act(scope, actionError, work = { switchModel(settings, summary, target) })
                    },
                )
            }
            SessionStatusRow(status.value, compactingFor.value, contextTokens.value)
            // Suggestions are hidden while the input is exactly the command just picked, and they
            // return as soon as it is edited.
            val suggestions = if (input.value.text == pickedCommand.value) {
                emptyList()
            } else {
                suggestedCommands(input.value.text)
            }
            CommandSuggestions(suggestions, { command ->
                input.value = atEnd(command.typed())
                pickedCommand.value = command.typed()
            })
            Column(Modifier.fillMaxWidth().padding(8.dp)) {
                PendingAttachments(settings, summary.id, pendingAttachments.value, {
                    pendingAttachments.value = pendingAttachments.value - it
                })
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { editInput(context, summary, input, it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Message") },
                    maxLines = 4,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    val attachMenu = remember { mutableStateOf(false) }
                    Box {
                        BubbleButton({ attachMenu.value = true }) { Text("+") }
                        DropdownMenu(
                            expanded = attachMenu.value,
                            onDismissRequest = { attachMenu.value = false },
                            properties = PopupProperties(clippingEnabled = false),
                            shape = bubbleMenuShape,
                        ) {
                            AttachMenuItems(pickImage, pickFile, attachMenu)
                        }
                    }
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        if (offeredModels.value.isNotEmpty()) {
                            PickerButton(modelLabel(model.value), listOf("default") + offeredModels.value) { chosen ->
                                pickModel(
                                    model, status, contextTokens, items, settings, summary, scope, actionError,
                                    pendingModelSwitch, chosen,
                                )
                            }
                        }
                        PickerButton(permissionMode.value, PERMISSION_MODES) { chosen ->
                            act(scope, actionError, work = { setPermissionMode(settings, summary, chosen) })
                        }
                    }
                    // A working session offers Pause, an exited one offers Start, and any other
                    // status offers Stop.
                    val action = if (working) {
                        ProcessAction.Pause
                    } else if (status.value == "exited") {
                        ProcessAction.Start
                    } else {
                        ProcessAction.Stop
                    }
                    Button(
                        onClick = {
                            processBusy.value = true
                            act(scope, actionError, { processBusy.value = false }) {
                                runProcessAction(action, settings, summary)
                            }
                        },
                        enabled = !processBusy.value,
                        colors = actionButtonColors(colour(action)),
                    ) {
                        Glyph(
                            action.glyph,
                            Modifier.semantics { contentDescription = action.label },
                            LocalContentColor.current,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Sending is allowed with attachments and no text. While the session is
                    // working, the same button queues the message instead.
                    Button(
                        onClick = {
                            send(context, summary, input, pendingAttachments, settings, title, scope, actionError)
                        },
                        enabled = input.value.text.isNotBlank() || pendingAttachments.value.isNotEmpty(),
                        colors = actionButtonColors(if (working) queueColor else sendColor),
                    ) {
                        Glyph(
                            if (working) QUEUE_GLYPH else SEND_GLYPH,
                            Modifier.semantics { contentDescription = sendLabel(working) },
                            LocalContentColor.current,
                        )
                    }
                }
            }
        }
    }
    val image = viewingImage.value
    if (image != null) {
        SessionImageViewer(settings, summary.id, image, { viewingImage.value = null })
    }
    if (showUsage.value) {
        UsageDialog(feed, { showUsage.value = false })
    }
    if (showSettings.value) {
        // The size is null until it has been read on the IO dispatcher, and it is read again for
        // each session or reload.
        val cachedBytes = remember(summary.id, reloadTick.intValue) { mutableStateOf<Long?>(null) }
        LaunchedEffect(summary.id, reloadTick.intValue) {
            cachedBytes.value = withContext(Dispatchers.IO) { source.cachedBytes() }
        }
        SessionSettingsDialog(
            settings,
            summary.id,
            title.value,
            {
                title.value = it
                showSettings.value = false
            },
            cachedBytes.value,
            {
                reloadTranscript(
                    scope, showSettings, lastSeq, source, replies, items, held, oldestSeq, moreHistory, queued,
                    waitingCommands, ready, reloadTick,
                )
            },
            { showSettings.value = false },
            copyReport,
            onExport,
        )
    }
}
