/*
 * Shows one agent session as a scrolling transcript with a header, an error line and a composer
 * laid over the bottom, and sends the controls' actions to the server. State lives in remembered
 * holders that are handed to plain helper functions and long-running effects. On open, one effect
 * shows the cached transcript or loads a fresh one. It then pages back to the saved scroll anchor
 * and marks the screen ready, and only after that does a second effect follow the live stream
 * while the lifecycle is at least STARTED. Collectors over the list state release held events,
 * save the scroll anchor and page in older history, and a reload bumps a tick that rebuilds the
 * source and the per-load state.
 */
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
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import androidx.compose.runtime.State
/**
 * Diameter of the progress indicator centred over the list while the screen is loading or
 * restoring.
 */
private val LOADING_SPINNER = 48.dp

/**
 * Entry composable for one session. A non-null share is consumed once through onShareTaken, and
 * its files and text go into the composer. The opt-in covers WindowInsets.isImeVisible.
 */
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
    // Runs on every recomposition of this body, so the counter tracks how often the whole screen
    // recomposes.
    DebugStats.count("session screen recomposed")
    val scope = rememberCoroutineScope()
    // One TopEdgeHold is shared by every Whole unit's holdTopEdge modifier and by the anchored
    // toggles, so all of them act on the same instance.
    val hold = remember { TopEdgeHold() }
    val items = remember { mutableStateOf(emptyList<TranscriptItem>()) }
    val status = remember { mutableStateOf(summary.status) }
    // contextTokens, input, title, reloadTick and a few per-load holders are keyed on summary.id,
    // so a different session id starts them afresh from the new summary. The unkeyed holders keep
    // their values across ids.
    val contextTokens = remember(summary.id) { mutableStateOf(summary.contextTokens) }
    val compactingSince = remember { mutableStateOf<Double?>(null) }
    val compactingFor = remember { mutableStateOf<Long?>(null) }
    val streamError = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val processBusy = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Starts from the draft saved for this session, and onDraftChange writes each edit back.
    val input = remember(summary.id) { mutableStateOf(atEnd(loadDraft(context, summary.id))) }
    val pendingModelSwitch = remember { mutableStateOf<String?>(null) }
    val pickedCommand = remember { mutableStateOf<String?>(null) }
    val selection = rememberSelectionState()
    // Read on each recomposition and passed down so the toggles can tell whether any text is
    // currently selected.
    val hasSelection = selection.selectedTexts.isNotEmpty()
    val expandedTools = remember { mutableStateOf(emptySet<String>()) }
    val expandedGroups = remember { mutableStateOf(emptySet<String>()) }
    // Ids of tool groups the auto-open effect has already looked at, so each group is considered
    // for auto-opening only once.
    val everGrouped = remember { mutableStateOf(emptySet<String>()) }
    val openPeerNotes = remember { mutableStateOf(emptySet<Long>()) }
    val openMemories = remember { mutableStateOf(emptySet<String>()) }
    val viewingImage = remember { mutableStateOf<String?>(null) }
    val pendingAttachments = remember { mutableStateOf(emptyList<String>()) }
    val title = remember(summary.id) { mutableStateOf(summary.title) }
    val model = remember { mutableStateOf(summary.model) }
    val permissionMode = remember { mutableStateOf(summary.permissionMode ?: "auto") }
    val offeredModels = remember { mutableStateOf(emptyList<String>()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seq of the last applied event, shared by the opening load, live following and reload. It is
    // an AtomicLong because followStream uses it on the IO dispatcher while other code uses it on
    // the main thread.
    val lastSeq = remember { AtomicLong(0L) }
    // Bumped to throw away the loaded transcript and load it again.
    val reloadTick = remember(summary.id) { mutableIntStateOf(0) }
    // The cache is rebuilt only when settings change. The source, the probe flags and the saved
    // anchor are rebuilt whenever the session id or reloadTick changes, so a reload starts from a
    // new TranscriptSource.
    val cache = remember(settings) { TranscriptCache(cacheRoot(context, settings)) }
    val source = remember(summary.id, reloadTick.intValue) {
        TranscriptSource(settings, summary.id, cache.session(summary.id))
    }
    // Per-load flags. probing stays true until the opening load has finished, whether it succeeded
    // or failed. probePassed becomes true only on success, and followLive checks it before
    // following.
    val probePassed = remember(summary.id, reloadTick.intValue) { mutableStateOf(false) }
    val probing = remember(summary.id, reloadTick.intValue) { mutableStateOf(true) }
    val oldestSeq = remember { mutableLongStateOf(0L) }
    // Read once per session and per reload. restoring starts true exactly when an anchor was
    // saved, which hides the list and keeps the spinner up until the anchor has been scrolled to.
    val savedAnchor = remember(summary.id, reloadTick.intValue) { loadScrollAnchor(context, summary.id) }
    val restoring = remember(summary.id, reloadTick.intValue) { mutableStateOf(savedAnchor != null) }
    val queued = remember { mutableStateOf(emptyList<QueuedMessage>()) }
    val waitingCommands = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    // Derived from status on each recomposition. It selects the Pause action and the queueing look
    // of the send button.
    val working = sessionWorking(status.value)
    val moreHistory = remember { mutableStateOf(true) }
    val loadingHistory = remember { mutableStateOf(false) }
    // Gates the start of live following and hides the spinner once set.
    val ready = remember { mutableStateOf(false) }
    val replies = remember(summary.id) { ParsedReplies() }
    val listState = remember(summary.id) { LazyListState() }
    // True when the list cannot scroll backward. jumpToLatest scrolls to item 0, which makes it
    // true.
    val atNewest = remember { derivedStateOf { !listState.canScrollBackward } }
    // Event list handed to applyEvent, followStream and HeldEventsCollector.
    val held = remember { mutableStateOf(emptyList<SeqEvent>()) }
    // Grouping reruns only when the items list instance changes. Units rebuild when rows, the open
    // peer notes or warmedTick change, and warmedTick is the key through which newly parsed
    // replies reach units.
    val rows = remember(items.value) { groupToolRuns(items.value) }
    val warmedTick = remember { mutableIntStateOf(0) }
    val units = remember(rows, openPeerNotes.value, warmedTick.intValue) {
        transcriptUnits(rows, replies, openPeerNotes.value)
    }
    // Parses replies that are not parsed yet, then bumps the tick so the units rebuild.
    LaunchedEffect(rows) {
        val unwarmed = unwarmedReplies(rows, replies)
        if (unwarmed.isNotEmpty()) {
            warm(replies, unwarmed)
            warmedTick.intValue++
        }
    }
    // The restore loop and the long-lived collectors read units through this holder, so they see
    // the latest units without being restarted when units change.
    val currentUnits = rememberUpdatedState(units)
    val touch = remember { LastTouch() }
    // A tool group seen for the first time opens when it holds an already expanded tool.
    LaunchedEffect(rows) {
        // Example: rows hold group g1, already seen, plus new groups g2 and g3, where g2 contains
        // call c5 and c5 is in expandedTools. Then g2 joins expandedGroups, and both g2 and g3
        // join everGrouped, so neither is considered again.
        val fresh = rows.filterIsInstance<TranscriptRow.Tools>().filter { it.id !in everGrouped.value }
        if (fresh.isEmpty()) return@LaunchedEffect
        expandedGroups.value = expandedGroups.value +
            fresh.filter { group -> group.calls.any { it.id in expandedTools.value } }.map { it.id }
        everGrouped.value = everGrouped.value + fresh.map { it.id }
    }
    // Ticks once a second while compaction runs and shows whole seconds since compactingSince,
    // which is in epoch seconds. A start of 1000.5 and a clock of 1003200 ms give 1003.2 - 1000.5
    // = 2.7, shown as 2. A clock behind the start shows 0, a null start clears the display, and a
    // new start restarts the effect.
    LaunchedEffect(compactingSince.value) {
        val since = compactingSince.value
        if (since == null) {
            compactingFor.value = null
            return@LaunchedEffect
        }
        while (true) {
            compactingFor.value = (System.currentTimeMillis() / 1000.0 - since).toLong().coerceAtLeast(0L)
            delay(1000L)
        }
    }
    // Opening load for each session id and reload tick. It shows the cached or fresh transcript,
    // restores the scroll position, fetches one older page and then maintains the cache. A change
    // of either key cancels it and starts again with the new source.
    LaunchedEffect(summary.id, reloadTick.intValue) {
        // Folds the page off the main thread only to parse its replies ahead of time, skipping
        // usage deltas, and then discards the folded list. The screen state itself is built
        // afterwards by applying every event, usage deltas included, on the calling thread.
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
            val cached = withContext(Dispatchers.IO) { loadCachedOpening(source) }
            if (cached != null) {
                open(cached)
                // Applying the cached events can leave status, model and mode as the cache had
                // them. They are set back to the summary's values, and the compacting start is
                // kept only while the summary still says compacting.
                status.value = summary.status
                model.value = summary.model
                permissionMode.value = summary.permissionMode ?: "auto"
                if (summary.status != "compacting") {
                    compactingSince.value = null
                }
                // With a saved anchor, ready waits until the restore below has finished, so live
                // following does not start in the middle of a restore.
                if (savedAnchor == null) {
                    ready.value = true
                }
            }
            // The && short-circuits, so isUsable is asked only when a cached opening existed. With
            // no cache, the branch below does a fresh load.
            val usable = cached != null && withContext(Dispatchers.IO) { isUsable(source) }
            if (usable) {
                probePassed.value = true
            } else {
                // A rejected cache is first cleared from the screen and lastSeq goes back to 0, so
                // the fresh opening is applied from scratch rather than on top of the cached
                // events.
                if (cached != null) {
                    dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands)
                    lastSeq.set(0L)
                }
                open(withContext(Dispatchers.IO) { loadOpening(source) })
                probePassed.value = true
            }
        } catch (e: ApiException) {
            streamError.value = e.message
        } finally {
            // Cleared in finally so that the follow effect's wait on probing also ends after a
            // failure.
            probing.value = false
        }
        // Loads older pages until the saved scroll anchor is in the list, then scrolls to it.
        try {
            val anchor = savedAnchor
            if (anchor != null) {
                // Pages back until the anchor's row is loaded, history runs out, or a page reports
                // nothing more.
                while (moreHistory.value && anchorRow(items, anchor.seq) == null) {
                    // When the oldest loaded seq lies above the anchor, the page is sized to reach
                    // it in one request. With oldestSeq 500 and anchor seq 420 the gap is 80, so
                    // 80 plus RESTORE_PAGE_CUSHION is requested, clamped to between 1 and
                    // RESTORE_PAGE_MAX. A negative gap uses loadOlderPage's default size.
                    val gap = oldestSeq.longValue - anchor.seq
                    val more = if (gap < 0L) {
                        loadOlderPage(replies, oldestSeq, source, moreHistory, items)
                    } else {
                        loadOlderPage(
                            replies, oldestSeq, source, moreHistory, items,
                            (gap + RESTORE_PAGE_CUSHION).coerceIn(1L, RESTORE_PAGE_MAX.toLong()).toInt(), false,
                        )
                    }
                    if (!more) break
                }
                val row = anchorRow(items, anchor.seq)
                if (row != null) {
                    // Units are rebuilt on a later recomposition after items change. This waits
                    // until the current units contain the row before taking its index.
                    val index = snapshotFlow { unitIndexFor(currentUnits.value, row, anchor.unit) }
                        .first { it != null }!!
                    listState.scrollToItem(index + 1, anchor.offset)
                }
            }
        } catch (e: ApiException) {
            streamError.value = e.message
        }
        // Reached after success or after an ApiException, so the list is shown and the spinner
        // cleared either way.
        restoring.value = false
        ready.value = true
        // The first older page is only fetched here when there is no anchor, since restoring
        // already loads older pages. loadingHistory keeps the paging collector from starting a second load at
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
        // Cache upkeep runs last, on the IO dispatcher, once the screen is populated.
        withContext(Dispatchers.IO) { touchAndEvictCache(source, cache, summary) }
    }
    // Live following starts only once ready is true and probing has ended. repeatOnLifecycle runs
    // followLive each time the screen reaches STARTED and cancels it when the screen falls below
    // that state.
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
    // Closes the source when the session id or reload tick changes or the screen leaves
    // composition. onDispose captures the source of its own composition, so the old source is
    // closed and the new one is left open.
    DisposableEffect(summary.id, reloadTick.intValue) {
        onDispose { source.close() }
    }
    // Calls markSessionOnScreen each time the screen reaches RESUMED.
    LaunchedEffect(summary.id, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            markSessionOnScreen(context, summary)
        }
    }
    // snapshotFlow emits only when the boolean changes. The collector therefore sees each switch
    // between being at the newest end with held events and not.
    LaunchedEffect(listState) {
        snapshotFlow { atNewest.value && held.value.isNotEmpty() }.collect(
            HeldEventsCollector(held, oldestSeq, moreHistory, queued, waitingCommands, items)
        )
    }
    // Remembers the scroll position once scrolling settles.
    LaunchedEffect(listState) {
        // Emits null while a scroll is in progress and the settled position otherwise. drop(1)
        // skips the position current when collection starts, and filterNotNull removes the
        // in-progress markers. Because snapshotFlow filters out repeated values, only a new
        // settled position reaches the collector.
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
        }.drop(1).filterNotNull().collect(SessionScrollAnchorCollector(context, summary, restoring, currentUnits))
    }
    // A plain map rather than snapshot state, kept per session and shared with each new
    // HistoryPagingCollector. Sizes recorded in it survive the collector's restarts.
    val unitSizes = remember(summary.id) { HashMap<Any, Int>() }
    // Keyed on moreHistory, so the layout collector restarts whenever that flag flips.
    LaunchedEffect(listState, moreHistory.value) {
        snapshotFlow { listState.layoutInfo }.collect(
            HistoryPagingCollector(
                unitSizes, restoring, moreHistory, loadingHistory, currentUnits, replies, oldestSeq,
                source, items,
            )
        )
    }
    // Refetched only when the setup name or provider changes. Any failure yields an empty list,
    // which hides the model picker in the composer.
    LaunchedEffect(summary.setupName, summary.provider) {
        offeredModels.value = try {
            withContext(Dispatchers.IO) { fetchModelNames(settings, summary) }
        } catch (e: Exception) {
            emptyList()
        }
    }
    // uri is null when the picker is dismissed without a choice. Both pickers hand a chosen uri to
    // attach with the same state.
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
    // onShareTaken runs before the attachments and text are handled, and the effect reruns for
    // each new share value. Shared text goes on a new line after a non-blank draft, so draft "hi"
    // with text "link" becomes "hi\nlink", while a blank draft is replaced. The result is saved as
    // the draft.
    LaunchedEffect(share) {
        if (share == null) return@LaunchedEffect
        onShareTaken()
        for (uri in share.uris) {
            attach(scope, context, settings, summary, pendingAttachments, actionError, uri)
        }
        val text = share.text
        if (text != null) {
            input.value = atEnd(if (input.value.text.isNotBlank()) input.value.text + "\n" + text else text)
            saveDraft(context, summary.id, input.value.text)
        }
    }
    // The header icon colour and the usage bar read this session's setup from the feed, and the
    // usage dialog gets the whole feed.
    val feed = rememberUsageFeed(settings)
    val usage = feed.forSetup(summary.setup)
    RecordFrames()
    val showUsage = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val composerHeight = remember { mutableIntStateOf(0) }
    // The inset bottoms are read inside the graphicsLayer block rather than in composition, so
    // moving the keyboard updates the layer without recomposing the screen.
    val ime = WindowInsets.ime
    val navigationBars = WindowInsets.navigationBars
    val imeVisible = WindowInsets.isImeVisible
    // Both actions capture the current rows and units. They are not remembered, so each
    // recomposition gives them the latest values.
    val copyReport: () -> Unit = {
        buildAndCopyReport(context, rows, units, listState, items, expandedTools, expandedGroups)
    }
    val onRunBenchmark: () -> Unit = {
        runBenchmarkClick(scope, showSettings, context, listState, rows, units, items, expandedTools, expandedGroups)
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
                    GlyphButton(USAGE_GLYPH, "Usage", { showUsage.value = true }, colour = usageGlyphColour(usage))
                    GlyphButton(FOLDER_GLYPH, "Files", { openFiles(onFiles, summary) })
                    GlyphButton(SETTINGS_GLYPH, "Session settings", { showSettings.value = true })
                }
            }
            SessionUsageBar(usage)
            // A stream error takes precedence, and an action error shows only while no stream
            // error is set.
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
            // The composer floats over this area. The list therefore gets bottom padding equal to
            // the composer's measured height, plus IME padding only while the keyboard is showing.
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
                        { QueuedMessageList(queued, waitingCommands, settings, summary, scope, input) },
                        { unit ->
                            transcriptUnitContent(
                                unit, replies, summary, listState, settings, viewingImage, expandedGroups,
                                openMemories, openPeerNotes, actionError, expandedTools, hasSelection,
                                selection, touch, hold, scope,
                            )
                        },
                    )
                }
                // The spinner shows until the opening load marks the screen ready, and for as long
                // as the saved position is being restored.
                if (!ready.value || restoringNow) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center).size(LOADING_SPINNER))
                }
                // The jump button shows whenever the list is away from its newest end.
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
        // The measured height of this column becomes the list's bottom padding.
        Column(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onSizeChanged { composerHeight.intValue = it.height }
                // Lifts the composer above the keyboard, less the navigation bar it already clears.
                .graphicsLayer {
                    // Example: a keyboard bottom of 900 px and a navigation bar of 120 px move the
                    // composer up by 780 px. A keyboard inset smaller than the bar gives 0.
                    translationY = if (imeVisible) {
                        -(ime.getBottom(this) - navigationBars.getBottom(this)).coerceAtLeast(0).toFloat()
                    } else {
                        0f
                    }
                }
                .background(MaterialTheme.colorScheme.background),
        ) {
            // A model switch waiting for confirmation, set by onModelChosen. Dismissing the
            // warning clears it; confirming clears it and sends the change through act.
            val target = pendingModelSwitch.value
            if (target != null) {
                ModelSwitchWarning(
                    modelLabel(model.value),
                    modelLabel(target),
                    { pendingModelSwitch.value = null },
                    {
                        pendingModelSwitch.value = null
                        act(scope, actionError, action = { changeModel(settings, summary, target) })
                    },
                )
            }
            SessionStatusRow(status.value, compactingFor.value, contextTokens.value)
            // After a suggestion is picked, the input equals the picked command, so suggestions
            // stay hidden until the text is edited to something else.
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
                    onValueChange = { onDraftChange(context, summary, input, it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Message") },
                    maxLines = 4,
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Open flag of the attach menu, remembered inside this Row.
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
                        // The model picker appears only once a non-empty model list has arrived.
                        // Its options are "default" followed by the offered names.
                        if (offeredModels.value.isNotEmpty()) {
                            PickerButton(modelLabel(model.value), listOf("default") + offeredModels.value) { chosen ->
                                onModelChosen(
                                    model, status, contextTokens, items, settings, summary, scope, actionError,
                                    pendingModelSwitch, chosen,
                                )
                            }
                        }
                        PickerButton(permissionMode.value, PERMISSION_MODES) { chosen ->
                            act(scope, actionError, action = { changePermissionMode(settings, summary, chosen) })
                        }
                    }
                    // A working session gets Pause, an exited session gets Start, and any other
                    // status gets Stop.
                    val action = if (working) {
                        ProcessAction.Pause
                    } else if (status.value == "exited") {
                        ProcessAction.Start
                    } else {
                        ProcessAction.Stop
                    }
                    // processBusy disables the button from the tap until the completion callback
                    // given to act clears it.
                    Button(
                        onClick = {
                            processBusy.value = true
                            act(scope, actionError, { processBusy.value = false }) {
                                runAction(action, settings, summary)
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
                    // Send is enabled by non-blank text or a pending attachment. While the session
                    // is working, the same button is labelled and coloured for queueing.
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
    // Overlays drawn after the main Box: the image viewer, the usage dialog and the settings
    // dialog, each driven by its own flag.
    val image = viewingImage.value
    if (image != null) {
        SessionImageViewer(settings, summary.id, image, { viewingImage.value = null })
    }
    if (showUsage.value) {
        UsageDialog(feed, { showUsage.value = false })
    }
    if (showSettings.value) {
        // Remembered inside the if, so it is forgotten when the dialog closes. The cache size is
        // measured again on the IO dispatcher each time the dialog opens, and it stays null until
        // measured.
        val cachedBytes = remember(summary.id, reloadTick.intValue) { mutableStateOf<Long?>(null) }
        LaunchedEffect(summary.id, reloadTick.intValue) {
            cachedBytes.value = withContext(Dispatchers.IO) { measureCacheBytes(source) }
        }
        SessionSettingsDialog(
            settings,
            summary.id,
            title.value,
            {
                // A saved title updates the header and closes the dialog.
                title.value = it
                showSettings.value = false
            },
            cachedBytes.value,
            {
                onReload(
                    scope, showSettings, lastSeq, source, replies, items, held, oldestSeq, moreHistory, queued,
                    waitingCommands, ready, reloadTick,
                )
            },
            { showSettings.value = false },
            copyReport,
            onRunBenchmark,
        )
    }
}

/**
 * Draws one transcript unit. As SessionScreen passes them, toolState holds the open tool group
 * ids, runState the open tool run ids, memoryState the open memory texts and peerIds the open peer
 * note seqs. Callbacks are wrapped in remember with the values they capture as keys, so a child
 * row keeps the same callback object until its selection, touch, hold or row changes.
 */
@Composable
private fun transcriptUnitContent(
    unit: TranscriptUnit,
    replies: ParsedReplies,
    summary: SessionSummary,
    listState: LazyListState,
    settings: ServerSettings,
    viewingImage: MutableState<String?>,
    toolState: MutableState<Set<String>>,
    memoryState: MutableState<Set<String>>,
    peerIds: MutableState<Set<Long>>,
    actionError: MutableState<String?>,
    runState: MutableState<Set<String>>,
    selectionActive: Boolean, selection: SelectionState, touch: LastTouch, hold: TopEdgeHold,
    scope: CoroutineScope
) {
    when (unit) {
        is TranscriptUnit.Block -> MarkdownPiece(unit.text, unit.piece, replies)
        is TranscriptUnit.PeerHead -> {
            val onToggle = remember(selectionActive, selection, unit) {
                { togglePeer(peerIds, selectionActive, selection, unit.item.seq) }
            }
            PeerHeadRow(unit.item, unit.open, onToggle)
        }
        is TranscriptUnit.PeerBlock -> {
            val onToggle = remember(selectionActive, selection, unit) {
                { togglePeer(peerIds, selectionActive, selection, unit.seq) }
            }
            PeerBlockRow(unit, replies, onToggle)
        }
        is TranscriptUnit.UserChunk -> UserChunkRow(unit, settings, summary.id, remember { UserChunkOpenImageCallback(viewingImage) })
        is TranscriptUnit.Memory -> {
            // A memory counts as open when its text is in the open set, so memories with equal
            // text open and close together.
            val open = unit.part.text in memoriesOf(memoryState)
            val onToggle = remember(selectionActive, selection, unit) {
                { toggleMemory(memoryState, selectionActive, selection, unit.part.text) }
            }
            MemoryNote(unit.part, replies, open, onToggle)
        }
        is TranscriptUnit.Whole -> {
            val row = unit.row
            Box(
                modifier = Modifier
                    .holdTopEdge(row.key, hold, remember(listState) {
                        { delta: Int ->
                            // Shift the scroll offset without recording a snapshot read
                            Snapshot.withoutReadObservation {
                                // The offset is clamped at 0: an offset of 10 and a delta of -25
                                // request offset 0 at the same first item.
                                listState.requestScrollToItem(
                                    listState.firstVisibleItemIndex,
                                    (listState.firstVisibleItemScrollOffset + delta).coerceAtLeast(0)
                                )
                            }
                        }
                    })
                    .pointerInput(row.key, remember(touch, row) { TouchSideHandler(touch, row) })
            ) {
                when (row) {
                    is TranscriptRow.Tools -> {
                        val open = row.id in selectedToolIds(toolState)
                        val onToggle = remember(selectionActive, selection, touch, hold, row) {
                            {
                                toggleAnchored(touch, hold, selectionActive, selection, row) {
                                    toggleToolSelection(row, toolState)
                                }
                            }
                        }
                        // Remembered without keys. It reads runState at call time, so it still
                        // reports the current state.
                        val isRunOpen = remember { { id: String -> id in selectedRunIds(runState) } }
                        val toggleRun = remember(selectionActive, selection, touch, hold, row) {
                            { text: String -> toggleRunAnchored(row, runState, touch, hold, selectionActive, selection, text) }
                        }
                        // The answer callback is keyed on scope, settings and summary. actionError
                        // is captured once, as it was when first remembered.
                        val onAnswer = remember(scope, settings, summary) {
                            ToolGroupAnswerCallback(settings, summary, scope, actionError)
                        }
                        ToolGroup(
                            row, open, onToggle, isRunOpen, toggleRun, onAnswer,
                            image = { text: String -> ToolGroupImage(settings, summary, viewingImage, text) }
                        )
                    }
                    is TranscriptRow.Single -> when (val item = row.item) {
                        is TranscriptItem.UserMsg -> UserBubble(
                            settings, summary.id, item.text, item.attachments,
                            remember { UserBubbleOpenImageCallback(viewingImage) }
                        )
                        is TranscriptItem.AssistantMsg -> AssistantMessage(
                            item.text, replies, memoriesOf(memoryState),
                            remember(selectionActive, selection) { ToggleMemoryCallback(memoryState, selectionActive, selection) },
                        )
                        is TranscriptItem.ToolRun -> {
                            val isOpen = selectedRunIds(runState).contains(item.id)
                            ToolCard(
                                item, isOpen,
                                onToggle = remember(selectionActive, selection, touch, hold, row, item) {
                                    { toggleToolRunAnchored(row, item, runState, touch, hold, selectionActive, selection) }
                                },
                                onAnswer = remember(scope, settings, summary) {
                                    ToolCardAnswerCallback(settings, summary, scope, actionError)
                                },
                                image = { text: String -> ToolRunImage(settings, summary, viewingImage, text) }
                            )
                        }
                        is TranscriptItem.QuestionCard -> {
                            QuestionRow(item, remember(scope, settings, summary) {
                                AnswerAllHandler(settings, summary, scope, actionError)
                            })
                        }
                        is TranscriptItem.ErrorMsg -> Text(
                            item.message, color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        is TranscriptItem.ImageItem -> SessionImage(
                            settings, summary.id, item.ref, remember { ImageItemOpenImageCallback(viewingImage) }
                        )
                        is TranscriptItem.Note -> Text(
                            item.text, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        is TranscriptItem.CommandRow -> CommandBubble(item.text)
                        is TranscriptItem.ClearedNote -> ClearedRow()
                        is TranscriptItem.CompactedNote -> CompactedRow(item)
                        is TranscriptItem.PeerNote -> PeerHeadRow(item, open = false, onToggle = {})
                    }
                }
            }
        }
    }
}

/** Toggles a tool group's id in the tool-group selection. */
private fun toggleToolSelection(row: TranscriptRow.Tools, state: MutableState<Set<String>>) {
    // Example: with open groups {a, b}, toggling a leaves {b}, and toggling c gives {a, b, c}.
    setSelectedToolIds(
        state,
        if (row.id in selectedToolIds(state)) selectedToolIds(state) - row.id else selectedToolIds(state) + row.id,
    )
}

/** Toggles a run id in the run selection, keeping the row anchored on screen. */
private fun toggleRunAnchored(
    row: TranscriptRow,
    state: MutableState<Set<String>>,
    touch: LastTouch,
    hold: TopEdgeHold,
    selectedAnywhere: Boolean,
    selection: SelectionState,
    id: String,
) {
    // The set change is passed to toggleAnchored as a block instead of being applied here.
    toggleAnchored(touch, hold, selectedAnywhere, selection, row) {
        setSelectedRunIds(
            state,
            if (id in selectedRunIds(state)) selectedRunIds(state) - id else selectedRunIds(state) + id,
        )
    }
}

/**
 * Shows a tool group image. A tap stores the tapped ref in viewing, which makes SessionScreen show
 * SessionImageViewer. onTap is remembered without keys, so it keeps the viewing holder from its
 * first composition.
 */
@Composable
private fun ToolGroupImage(
    settings: ServerSettings,
    summary: SessionSummary,
    viewing: MutableState<String?>,
    ref: String,
) {
    val onTap = remember { { tapped: String -> viewing.value = tapped } }
    SessionImage(settings, summary.id, ref, onTap)
}

/** Toggles a tool run's id in the run selection, keeping the row anchored on screen. */
private fun toggleToolRunAnchored(
    row: TranscriptRow,
    item: TranscriptItem.ToolRun,
    state: MutableState<Set<String>>,
    touch: LastTouch,
    hold: TopEdgeHold,
    selectedAnywhere: Boolean,
    selection: SelectionState,
) {
    // Same flow as toggleRunAnchored, with the id taken from the tool run item.
    toggleAnchored(touch, hold, selectedAnywhere, selection, row) {
        setSelectedRunIds(
            state,
            if (item.id in selectedRunIds(state)) selectedRunIds(state) - item.id else selectedRunIds(state) + item.id,
        )
    }
}

/**
 * Same as ToolGroupImage, used for images inside a single tool card.
 */
@Composable
private fun ToolRunImage(
    settings: ServerSettings,
    summary: SessionSummary,
    viewing: MutableState<String?>,
    ref: String,
) {
    val onTap = remember { { tapped: String -> viewing.value = tapped } }
    SessionImage(settings, summary.id, ref, onTap)
}

/**
 * Item 0 is the end that atNewest counts as newest, so once the animation ends the jump button
 * disappears.
 */
private fun jumpToLatest(scope: CoroutineScope, listState: LazyListState) {
    scope.launch { listState.animateScrollToItem(0) }
}

/**
 * Called through act when a pending model switch is confirmed.
 */
private fun changeModel(settings: ServerSettings, summary: SessionSummary, model: String) {
    setSessionModel(settings, summary.id, model)
}

/** Keeps the edited draft in state and persists it for this session. */
private fun onDraftChange(
    context: Context,
    summary: SessionSummary,
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    // The draft is saved on every edit, not only when leaving the screen.
    setDraft(state, value)
    saveDraft(context, summary.id, value.text)
}

private fun attachMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAttachMenuOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

@Composable
private fun ColumnScope.AttachMenuItems(
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, *>,
    filePicker: ManagedActivityResultLauncher<Array<String>, *>,
    menuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text("Image") },
        onClick = {
            setAttachMenuOpen(menuOpen, false)
            imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
    )
    DropdownMenuItem(
        text = { Text("File") },
        onClick = {
            setAttachMenuOpen(menuOpen, false)
            filePicker.launch(arrayOf("*/*"))
        },
    )
}

/**
 * A pending value is picked up by ModelSwitchWarning in SessionScreen, whose confirm action calls
 * changeModel with it.
 */
private fun onModelChosen(
    modelState: MutableState<String?>,
    statusState: MutableState<String>,
    tokensState: MutableState<Long?>,
    itemsState: MutableState<List<TranscriptItem>>,
    settings: ServerSettings,
    summary: SessionSummary,
    scope: CoroutineScope,
    actionError: MutableState<String?>,
    pendingModelState: MutableState<String?>,
    chosen: String,
) {
    // A switch to a different model on a session worth keeping waits for confirmation.
    if (modelLabel(chosen) != modelLabel(currentModel(modelState)) &&
        worthWarningAbout(statusText(statusState), readLong(tokensState), transcriptItems(itemsState))
    ) {
        setPendingModel(pendingModelState, chosen)
    } else {
        // Same label, or a session not worth warning about: the change is sent at once through act
        // with actionError.
        act(scope, actionError) { setSessionModel(settings, summary.id, chosen) }
    }
}

private fun changePermissionMode(settings: ServerSettings, summary: SessionSummary, mode: String) {
    setSessionPermissionMode(settings, summary.id, mode)
}

/**
 * Dispatches through ProcessAction.perform. It runs inside act when the process action button is
 * tapped.
 */
private fun runAction(action: ProcessAction, settings: ServerSettings, summary: SessionSummary) {
    action.perform(settings, summary.id)
}

private fun readLong(state: MutableState<Long?>): Long? = state.value

/**
 * Closes the settings dialog and starts resetTranscript in the screen's scope, handing it the
 * per-load state and reloadTick.
 */
private fun onReload(
    scope: CoroutineScope,
    showSettings: MutableState<Boolean>,
    lastSeq: AtomicLong,
    source: TranscriptSource,
    replies: ParsedReplies,
    transcriptState: MutableState<List<TranscriptItem>>,
    held: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    waitingCommands: MutableState<List<Pair<String, String>>>,
    ready: MutableState<Boolean>,
    reloadTick: MutableIntState,
) {
    // The settings dialog is closed synchronously, before the reload coroutine is even launched.
    setShowSettings(showSettings, false)
    scope.launch {
        resetTranscript(
            lastSeq, source, replies, transcriptState, held, oldestSeq,
            moreHistory, queued, waitingCommands, ready, reloadTick,
        )
    }
}

/**
 * Used as the content description of the send button.
 */
private fun sendLabel(running: Boolean): String = if (running) "Queue" else "Send"

/**
 * Colour of the process action button, one per action.
 */
@Composable
private fun colour(action: ProcessAction): Color = when (action) {
    ProcessAction.Pause -> pauseColor
    ProcessAction.Stop -> stopColor
    ProcessAction.Start -> startColor
}

/**
 * Pause interrupts the session, Stop stops it and Start starts it.
 */
private fun ProcessAction.perform(settings: ServerSettings, sessionId: String) {
    when (this) {
        ProcessAction.Pause -> interruptSession(settings, sessionId)
        ProcessAction.Stop -> stopSession(settings, sessionId)
        ProcessAction.Start -> startSession(settings, sessionId)
    }
}

// Setters and readers of the screen's state that the helpers above use.
private fun <T> setSelectedToolIds(state: MutableState<T>, value: T) { state.value = value }
private fun <T> selectedToolIds(state: MutableState<T>): T = state.value
private fun <T> setSelectedRunIds(state: MutableState<T>, value: T) { state.value = value }
private fun <T> selectedRunIds(state: MutableState<T>): T = state.value
private fun <T> setDraft(state: MutableState<T>, value: T) { state.value = value }
private fun <T> setPendingModel(state: MutableState<T>, value: T) { state.value = value }
private fun <T> currentModel(state: MutableState<T>): T = state.value
private fun <T> statusText(state: MutableState<T>): T = state.value
private fun <T> transcriptItems(state: MutableState<T>): T = state.value

// Pause before the live stream is followed again after it ended or failed.
private const val FOLLOW_RETRY_MS = 2_000L

/**
 * Follows the live stream for as long as the caller runs: [followStream] blocks on the IO
 * dispatcher, and the stream is closed as soon as the caller is cancelled. A stream that ends or
 * fails is followed again from the last applied seq after a pause, its error shown meanwhile.
 * Nothing is followed until the opening load has passed its probe.
 */
private suspend fun followLive(
    lastSeq: AtomicLong,
    source: TranscriptSource,
    probePassed: MutableState<Boolean>,
    replies: ParsedReplies,
    items: MutableState<List<TranscriptItem>>,
    held: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    waitingCommands: MutableState<List<Pair<String, String>>>,
    contextTokens: MutableState<Long?>,
    model: MutableState<String?>,
    permissionMode: MutableState<String>,
    status: MutableState<String>,
    compactingSince: MutableState<Double?>,
    atNewest: State<Boolean>,
    streamError: MutableState<String?>,
) {
    // Checked only once, on entry. After a failed opening, the screen stays off the stream until
    // the follow effect restarts with a probe that has passed.
    if (!probePassed.value) return
    coroutineScope {
        // Closing the source ends the blocked read below once this scope is cancelled.
        launch {
            try {
                awaitCancellation()
            } finally {
                source.close()
            }
        }
        // Each pass runs until followStream returns or throws an ApiException, and both lead to
        // the pause and a new pass. Any other exception, or cancellation, leaves the loop and the
        // scope.
        while (true) {
            try {
                withContext(Dispatchers.IO) {
                    followStream(
                        source, lastSeq, streamError, replies, items, held, oldestSeq, moreHistory, queued,
                        waitingCommands, contextTokens, model, permissionMode, status, compactingSince, atNewest,
                    )
                }
            } catch (e: ApiException) {
                streamError.value = e.message
            }
            // The pause also follows a normal end of the stream, so a closed stream is reopened at
            // most once every FOLLOW_RETRY_MS.
            delay(FOLLOW_RETRY_MS)
        }
    }
}
