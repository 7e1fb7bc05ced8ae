/*
 * Shows the Claude Code sessions found on a chosen machine and lets the user import one and open
 * it, import several, or delete several. Machines load whenever the reload token changes and the
 * first one is chosen. Choosing a machine clears the selection and fetches its sessions, and a
 * live stream keyed on that machine then replaces the rows, their pending labels and their errors
 * wholesale on each change. Actions mark rows as pending locally before the network call. Session
 * lists from a fetch or from the stream are dropped if another machine has been chosen meanwhile,
 * and the list, selection bar and delete dialog only read this state and report taps back.
 */
package com.example.aiapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// What a row can be waiting on.
private const val WAITING = "waiting"
/**
 * Set on the one row being imported and opened; like every pending value, this text is what the
 * row itself shows as its status.
 */
private const val IMPORTING = "importing"

/**
 * How long a session the list has just reported as moved keeps reading as
 * pending.
 */
private const val SETTLE_MS = 500L
private const val DELETING = "deleting"

/**
 * Pick a session Claude Code already has on the machine and continue it here.
 */
@Composable
fun ImportScreen(settings: ServerSettings, reloadToken: Int, onImported: (SessionSummary) -> Unit) {
    val scope = rememberCoroutineScope()
    // Machine list; stays Loading until the reload effect below has finished its first fetch.
    var setups by remember { mutableStateOf<LoadState<List<Setup>>>(LoadState.Loading) }
    var chosen by remember { mutableStateOf<Setup?>(null) }
    // Rows of the chosen machine; both fetches and the live stream replace it, and the bar and
    // list only treat it as rows when it is Loaded.
    var sessions by remember { mutableStateOf<LoadState<List<Importable>>>(LoadState.Loading) }
    // importable id -> what is being asked of it.
    var running by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Ids selected for a group action.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // Per-row errors: a failure belongs to the one session that raised it.
    var rowErrors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Confirmation target for group delete; null means no dialog.
    var pendingDelete by remember { mutableStateOf<List<Importable>?>(null) }
    // What an imported session is allowed to do.
    var permissionMode by remember { mutableStateOf("auto") }
    // Session ids the list has just reported as moved, mapped to when that
    // was seen.
    val movedAt = remember { mutableMapOf<String, Long>() }

    // Reruns each time reloadToken changes: it fetches machines on the IO dispatcher, chooses the
    // first and starts loading its sessions before the machine list is published. An empty result
    // leaves chosen as it was and loads no sessions, and a failure replaces the picker with the
    // message.
    LaunchedEffect(reloadToken) {
        setups = try {
            val found = withContext(Dispatchers.IO) { loadSetups(settings) }
            found.firstOrNull()?.let { first ->
                chosen = first
                // The trailing lambda lets the fetch check, once it returns, that this machine is
                // still the one chosen.
                loadSessions(scope, { sessions = it }, { selected = it }, settings, { running = it }, { rowErrors = it }, first) { chosen }
            }
            LoadState.Loaded(found)
        } catch (e: Exception) {
            LoadState.Error(e.message ?: "Couldn't list machines")
        }
    }

    // Null when no machine is chosen or the chosen one has no provider of kind claude_cli; the
    // import actions then return early.
    val provider = chosen?.providers?.firstOrNull { it.kind == "claude_cli" }

    // Drops one row from the loaded list so an imported session leaves the screen at once; while
    // the list is Loading or Error there is nothing to drop and it does nothing.
    fun forget(id: String) {
        val current = sessions
        if (current is LoadState.Loaded) {
            sessions = LoadState.Loaded(current.value.filter { it.id != id })
        }
    }

    // Marks the targets as waiting, sends the ask, and refreshes the list
    // if any of them is still shown as running afterwards.
    fun handOver(targets: List<Importable>, send: suspend (List<String>) -> Unit) {
        // Clearing the selection first closes the bar and gives Back its normal meaning again.
        selected = emptySet()
        // Marking the targets WAITING makes their rows labeled and unopenable until the server
        // answers, and their old errors are cleared so a retry starts clean.
        running = running + targets.associate { it.id to WAITING }
        rowErrors = rowErrors - targets.map { it.id }.toSet()
        // Captured at the tap, so the refetch below asks the machine that got the request;
        // fetchInto discards the answer if the user has switched since.
        val setup = chosen
        val ids = targets.map { it.id }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { send(ids) }
            } catch (e: Exception) {
                // On failure each target loses its mark and carries the same message, e.g. a
                // failed delete of two rows shows that message under both.
                running = running - ids.toSet()
                rowErrors = rowErrors + ids.associateWith { e.message ?: "Couldn't ask" }
                return@launch
            }
            // Refetches only if a target is still marked running. If the live list has already
            // replaced the map without them, the fetch is skipped; once another machine is chosen,
            // what it finds is dropped.
            if (setup != null && targets.any { it.id in running }) {
                fetchInto(settings, { running = it }, { rowErrors = it }, setup) { chosen }?.let { sessions = it }
            }
        }
    }

    // Imports the given rows without opening them, using the permission mode as it stands at the
    // tap; it does nothing unless a chosen machine has a claude_cli provider.
    fun importAll(targets: List<Importable>) {
        val setup = chosen ?: return
        val useProvider = provider ?: return
        handOver(targets) { ids ->
            startImport(settings, setup.id, ids, useProvider.name, permissionMode)
        }
    }

    // The row is marked IMPORTING for the whole call. On success it is removed from the list
    // before onImported runs, and on failure it gets its own error. The finally clears the mark on
    // both paths.
    fun importAndOpen(target: Importable) {
        val setup = chosen ?: return
        val useProvider = provider ?: return
        running = running + (target.id to IMPORTING)
        rowErrors = rowErrors - target.id
        scope.launch {
            try {
                val spawned = withContext(Dispatchers.IO) {
                    spawnImportedSession(settings, setup, useProvider, target, permissionMode)
                }
                forget(target.id)
                onImported(spawned)
            } catch (e: Exception) {
                rowErrors = rowErrors + (target.id to (e.message ?: "Couldn't import that one"))
            } finally {
                running = running - target.id
            }
        }
    }

    // Keep the list current while it is on screen. Keyed on the machine so
    // changing it starts fresh, and it reconnects for as long as this is shown.
    val setupId = chosen?.id
    // Holds the stream currently open so the dispose hook below can close it from outside the
    // coroutine; it is remembered once and outlives machine changes.
    val liveChanges = remember { AtomicReference<ImportableStream?>(null) }
    LaunchedEffect(setupId) {
        // Reads chosen, which matches setupId when the effect starts; with no machine chosen the
        // effect ends without streaming.
        val id = chosen?.id ?: return@LaunchedEffect
        try {
            // Each pass opens a fresh stream and publishes it in the reference before watching, so
            // the dispose hook can reach it.
            while (true) {
                val stream = ImportableStream(settings, id)
                liveChanges.set(stream)
                try {
                    withContext(Dispatchers.IO) {
                        stream.watchChanges { rows ->
                            // A change read just as another machine is chosen is not this list's.
                            if (chosen?.id != id) return@watchChanges
                            // Each change replaces the whole pending map, error map and list with
                            // what the server reports, so local WAITING marks last only until the
                            // next change.
                            running = rows.mapNotNull { s -> s.pending?.let { s.id to it } }.toMap()
                            rowErrors = rows.mapNotNull { s -> s.error?.let { s.id to it } }.toMap()
                            sessions = LoadState.Loaded(rows)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that leaving the screen or changing machine ends the loop
                    // instead of being treated as a dropped stream.
                    throw e
                } catch (e: Exception) {
                    // A dropped stream is simply reopened after the pause below.
                } finally {
                    // Closed on every exit from the watch, whether it ended, failed or was
                    // cancelled.
                    stream.close()
                }
                // A beat between reconnects.
                delay(RECONNECT_DELAY_MS)
            }
        } finally {
            // Because both this path and the dispose hook take the stream out with getAndSet, only
            // one of them gets the stored stream to close.
            liveChanges.getAndSet(null)?.close()
        }
    }
    // Runs when setupId changes or the screen leaves, closing the stream at once from the
    // composition side instead of waiting for the coroutine's own cleanup.
    DisposableEffect(setupId) {
        onDispose {
            liveChanges.getAndSet(null)?.close()
        }
    }

    // Back backs out of selecting before it backs out of the screen.
    BackHandler(selected.isNotEmpty()) { selected = emptySet() }

    // Height of the selection bar, so the list can scroll clear of it.
    var bottomInset by remember { mutableStateOf(0.dp) }
    // Turns the bar's measured pixel height into dp for the list's bottom padding.
    val density = LocalDensity.current

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(
            "Sessions Claude Code already has on the machine. Importing continues one where it left " +
                "off; the transcript here shows its recent history. Hold one to select it, and several " +
                "at a time.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))

        // The picker, permission chips and list appear only once machines have loaded; Loading and
        // Error show in their place.
        when (val state = setups) {
            is LoadState.Loading -> CircularProgressIndicator()
            is LoadState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            is LoadState.Loaded -> {
                // The picker only matters when there is more than one to choose.
                if (state.value.size > 1) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                        // Tapping a machine chooses it and reloads its sessions. A new id also
                        // restarts the live stream effect, while tapping the machine already
                        // chosen just refetches its list.
                        state.value.forEach { setup ->
                            TextButton(
                                onClick = {
                                    chosen = setup
                                    loadSessions(
                                        scope, { sessions = it }, { selected = it }, settings, { running = it }, { rowErrors = it }, setup,
                                    ) { chosen }
                                },
                            ) {
                                Text(
                                    setup.name,
                                    color = if (setup.id == chosen?.id)
                                        MaterialTheme.colorScheme.primary
                                    else
                                        MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                // A chosen machine without a claude_cli provider has nothing to import, so a
                // notice replaces the chips and the list.
                if (chosen != null && provider == null) {
                    Text(
                        "${chosen?.name} has no Claude CLI, so there is nothing here to continue.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    ChipGroup(
                        "Permissions",
                        PERMISSION_MODES,
                        permissionMode,
                    ) { permissionMode = it }
                    Spacer(Modifier.height(8.dp))
                    // The settling lambda reads movedAt each time a row composes.
                    ImportableList(
                        sessions,
                        running,
                        { id -> settling(movedAt, id) },
                        selected,
                        rowErrors,
                        bottomInset,
                        onToggle = {
                            selected = if (it.id in selected) selected - it.id else selected + it.id
                        },
                        onOpen = { importable -> importAndOpen(importable) },
                    )
                }
            }
        }
        }
        // Over the list rather than under it; the list pads its bottom by the
        // bar's measured height so its last rows can scroll clear.
        if (selected.isNotEmpty()) {
            // Only selected ids still present in the loaded list count, so a row the live list has
            // dropped leaves both the count and the actions. If the list is not Loaded, the bar
            // shows 0 and both actions get an empty list.
            val selectedNow = (sessions as? LoadState.Loaded)?.value?.filter { it.id in selected } ?: emptyList()
            val count = selectedNow.size
            SelectionBar(
                count = count,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { bottomInset = with(density) { it.height.toDp() } },
                onDelete = { pendingDelete = selectedNow },
                onImport = { importAll(selectedNow) },
            )
        }
    }
    // The dialog holds the rows captured when Delete was tapped, not the live selection, so those
    // are the rows deleted even if the list changes meanwhile.
    pendingDelete?.let { doomed ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = {
                Text(if (doomed.size == 1) "Delete this session?" else "Delete ${doomed.size} sessions?")
            },
            text = {
                Text(
                    buildString {
                        // Only a single deletion names its session; with several, the count in the
                        // title is all that is shown.
                        if (doomed.size == 1) append("\"${doomed.first().title}\"\n\n")
                        append("Claude Code keeps no copy: its transcript is the session, so this ends any ")
                        append("chance of resuming that conversation. Sessions already imported here keep ")
                        append("the history they replayed, but cannot be continued.")
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val setup = chosen ?: return@TextButton
                    pendingDelete = null
                    handOver(doomed) { ids -> deleteImportable(settings, setup.id, ids) }
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Switches the list to a spinner and clears the selection at once, then fetches in the background.
 * Pending labels and row errors keep their old values until that fetch lands, and a null result,
 * meaning another machine was chosen, sets nothing.
 */
private fun loadSessions(
    scope: CoroutineScope,
    into: (LoadState<List<Importable>>) -> Unit,
    unchoose: (Set<String>) -> Unit,
    settings: ServerSettings,
    setRunning: (Map<String, String>) -> Unit,
    setRowErrors: (Map<String, String>) -> Unit,
    setup: Setup,
    chosen: () -> Setup?,
) {
    into(LoadState.Loading)
    unchoose(emptySet())
    scope.launch {
        fetchInto(settings, setRunning, setRowErrors, setup, chosen)?.let(into)
    }
}

/**
 * Reads the machine's sessions, taking each row's pending state and error
 * from what the server reports. Null, with nothing set, once [setup] is no longer [chosen]: a
 * late answer never lands in another machine's list.
 */
private suspend fun fetchInto(
    settings: ServerSettings,
    setRunning: (Map<String, String>) -> Unit,
    setRowErrors: (Map<String, String>) -> Unit,
    setup: Setup,
    chosen: () -> Setup?,
): LoadState<List<Importable>>? =
    try {
        // chosen is read only after this returns, so a machine switch during the wait is caught.
        val rows = withContext(Dispatchers.IO) { fetchImportable(settings, setup.id) }
        // E.g. fetching machine A while the user picks B returns null here and leaves B's pending
        // map, errors and list untouched.
        if (chosen()?.id != setup.id) null else {
            setRunning(rows.mapNotNull { s -> s.pending?.let { s.id to it } }.toMap())
            setRowErrors(
                rows.mapNotNull { s -> s.error?.let { s.id to it } }.toMap(),
            )
            LoadState.Loaded(rows)
        }
    } catch (e: Exception) {
        // Errors follow the same rule: one is reported only while setup is still the chosen
        // machine.
        LoadState.Error(e.message ?: "Couldn't list sessions").takeIf { chosen()?.id == setup.id }
    }

/**
 * True for SETTLE_MS after the time recorded for the id: seen at 10,000 and read at 10,300 gives
 * 300 < 500, so true. An id with no entry is measured from 0, which gives false for any current
 * clock reading.
 */
private fun settling(movedAt: Map<String, Long>, id: String) =
    System.currentTimeMillis() - (movedAt[id] ?: 0L) < SETTLE_MS

/**
 * The count text takes the spare width, so Delete and Import sit at the right end; the caller
 * positions the bar and supplies both actions.
 */
@Composable
private fun SelectionBar(count: Int, modifier: Modifier = Modifier, onDelete: () -> Unit, onImport: () -> Unit) {
    Surface(
        modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 3.dp,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "$count selected",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = onDelete) {
                Text("Delete")
            }
            Spacer(Modifier.width(4.dp))
            TextButton(onClick = onImport) {
                Text("Import")
            }
        }
    }
}

/**
 * Renders one state of the session list; each row, keyed by id, shows its title, stats, pending
 * label, in-use warning and its own error.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ImportableList(
    state: LoadState<List<Importable>>,
    running: Map<String, String>,
    settling: (String) -> Boolean,
    selected: Set<String>,
    errors: Map<String, String>,
    bottomInset: Dp,
    onToggle: (Importable) -> Unit,
    onOpen: (Importable) -> Unit,
) {
    when (state) {
        is LoadState.Loading -> CircularProgressIndicator()
        is LoadState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
        is LoadState.Loaded -> {
            if (state.value.isEmpty()) {
                Text(
                    "No Claude Code sessions on that machine.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Once anything is selected a tap toggles instead of opening, so one long press
                // followed by taps picks several rows.
                val selecting = selected.isNotEmpty()
                LazyColumn(
                    Modifier.fillMaxSize(),
                    // Clear of the strip that floats over the list's bottom.
                    contentPadding = PaddingValues(bottom = bottomInset),
                ) {
                    uniqueItems(state.value, key = { it.id }) { item ->
                        val pending = running[item.id]
                        val warning = warningOf(item)
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .combinedClickable(
                                    onClick = {
                                        if (selecting) onToggle(item)
                                        else if (pending == null && !settling(item.id)) onOpen(item)
                                    },
                                    onLongClick = { onToggle(item) },
                                )
                                .padding(vertical = 8.dp),
                        ) {
                            Text(
                                item.title + if (item.id in selected) " (selected)" else "",
                                Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            Text(
                                statsOf(item),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // A settling row reads as WAITING even when the server reports no
                            // pending state for it.
                            if (pending != null || settling(item.id))
                                Text(
                                    pending ?: WAITING,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            if (warning != null)
                                Text(
                                    warning,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            // Shown in the row it came from.
                            errors[item.id]?.let {
                                Text(
                                    it,
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Joins the parts present with a middle dot. The named flag and token count are left out when
 * absent, while the line count and humanSize of the byte count are always there. E.g. an unnamed
 * session with no token count gives just the lines part, then the size.
 */
internal fun statsOf(session: Importable) =
    listOfNotNull(
        if (session.named) "named" else null,
        session.contextTokens?.let { "${it / 1000}k context" },
        "${session.lines} lines",
        humanSize(session.bytes),
    ).joinToString(" · ")

/**
 * Maps the server's inUse text to a row warning; any other value gives none.
 */
internal fun warningOf(session: Importable) =
    when (session.inUse) {
        "yes" -> "something on that machine is running it"
        "unknown" -> "can't tell if it's open"
        else -> null
    }
