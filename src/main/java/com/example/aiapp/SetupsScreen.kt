/*
 * Shows the setups the backend reports, as a list of cards, and lets the user add, rename,
 * rediscover and remove them. SetupsScreen holds one load state that reloadSetups fills from
 * fetchSetups, plus the flags that choose which dialog is open and the busy and error lines shown
 * above the list. Each action runs its backend call on the IO dispatcher, then calls reload so the
 * list matches the server again. AddSetupDialog builds SshDetails through addSetupDetails, which
 * uses splitHostAndPort to take an optional port out of the address field.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.wgapplink.ServerSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The machines the backend knows about, with what each of them can run.
 */
@Composable
fun SetupsScreen(settings: ServerSettings, reloadToken: Int) {
    val scope = rememberCoroutineScope()
    // Starts as Loading only on first composition; reloadSetups later replaces it directly with
    // Loaded or an error and never sets it back to Loading, so a reload keeps the old list on
    // screen until the new one arrives.
    val state = remember { mutableStateOf<LoadState<List<Setup>>>(LoadState.Loading) }
    val data by state
    var showAdd by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<Setup?>(null) }
    var deleting by remember { mutableStateOf<Setup?>(null) }
    var busy by remember { mutableStateOf<String?>(null) }
    var actionError by remember { mutableStateOf<String?>(null) }

    // Every action ends here, so an ApiException from fetching the list becomes an error state in
    // place of the list, not an actionError line.
    suspend fun reload() = reloadSetups(settings, state)

    // Runs once on first composition and again each time the caller passes a different
    // reloadToken, which is how a refresh is triggered from outside this screen.
    LaunchedEffect(reloadToken) { reload() }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { showAdd = true }) { Text("+ Add setup") }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // actionError holds the last failed action's message; each action clears it before its
        // call, so a stale error disappears when the next action starts.
        actionError?.let {
            Text(text = it, color = MaterialTheme.colorScheme.error)
            Spacer(modifier = Modifier.height(8.dp))
        }
        // Only adding and rediscovering set busy, so only those show a spinner; rename and remove
        // run without one.
        busy?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.height(16.dp).padding(end = 8.dp))
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        when (val current = data) {
            is LoadState.Loading -> CircularProgressIndicator()
            is LoadState.Error -> Text(text = current.message, color = MaterialTheme.colorScheme.error)
            is LoadState.Loaded -> {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The setup id is passed as the item key, so each card is tied to its setup
                    // across reloads and not to its position in the list.
                    uniqueItems(current.value, key = { setup -> setup.id }) { setup ->
                        SetupCard(
                            setup = setup,
                            onRename = { renaming = setup },
                            onRediscover = {
                                scope.launch {
                                    busy = "Rediscovering ${setup.name}\u2026"
                                    actionError = null
                                    try {
                                        // The update is sent with rediscover = true and no new
                                        // name, asking the backend to scan the machine again.
                                        withContext(Dispatchers.IO) { updateSetup(settings, setup.id, rediscover = true) }
                                        reload()
                                    } catch (error: ApiException) {
                                        // Only ApiException is caught here; its message becomes
                                        // the error line above the list.
                                        actionError = error.message
                                    } finally {
                                        // In finally, so the spinner goes away whether the update
                                        // succeeds or throws.
                                        busy = null
                                    }
                                }
                            },
                            onDelete = { deleting = setup },
                        )
                    }
                }
            }
        }
    }

    // onAdd clears showAdd before the request starts, so the dialog is already closed while the
    // spinner line reports progress.
    if (showAdd) {
        AddSetupDialog(
            onDismiss = { showAdd = false },
            onAdd = { name, details ->
                showAdd = false
                scope.launch {
                    busy = "Adding $name and discovering what it can run\u2026"
                    actionError = null
                    try {
                        // The backend discovers what the machine can run while adding, so this
                        // call can take a while; busy stays set until it returns or throws.
                        withContext(Dispatchers.IO) { addSetup(settings, name, details) }
                        reload()
                    } catch (error: ApiException) {
                        actionError = error.message
                    } finally {
                        busy = null
                    }
                }
            },
            onTest = { details -> withContext(Dispatchers.IO) { probeSetupAction(settings, details) } },
        )
    }

    // A non-null renaming both opens the dialog and names the setup it edits; setting it back to
    // null closes the dialog.
    renaming?.let { setup ->
        RenameDialog(
            setup = setup,
            onDismiss = { renaming = null },
            onRename = { name ->
                renaming = null
                scope.launch {
                    actionError = null
                    try {
                        // The name is passed without the rediscover flag, so this call only
                        // renames.
                        withContext(Dispatchers.IO) { updateSetup(settings, setup.id, name) }
                        reload()
                    } catch (error: ApiException) {
                        actionError = error.message
                    }
                }
            },
        )
    }

    // Nothing is deleted until the confirm button is pressed; dismissing or Cancel just clears
    // deleting.
    deleting?.let { setup ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    scope.launch {
                        actionError = null
                        try {
                            withContext(Dispatchers.IO) { deleteSetup(settings, setup.id) }
                            reload()
                        } catch (error: ApiException) {
                            actionError = error.message
                        }
                    }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
            title = { Text("Remove setup") },
            text = { Text("Remove \"${setup.name}\"?") },
        )
    }
}

/** Loads the setups into [state]. */
suspend fun reloadSetups(settings: ServerSettings, state: MutableState<LoadState<List<Setup>>>) {
    // The new value is assigned once, after the fetch has finished or failed, so observers never
    // see a half-loaded state.
    state.value = try {
        LoadState.Loaded(withContext(Dispatchers.IO) { fetchSetups(settings) })
    } catch (error: ApiException) {
        // LoadState.failed turns the ApiException into the value the screen shows in place of the
        // list.
        LoadState.failed(error)
    }
}

/**
 * Draws one setup as a card with its name, where it runs, and what was found on it; its three
 * buttons only call back, and the caller decides what each one does.
 */
@Composable
internal fun SetupCard(
    setup: Setup,
    onRename: () -> Unit,
    onRediscover: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text = setup.name, style = MaterialTheme.typography.titleSmall)
            // A null address means the setup is the backend's own machine, so this text is shown
            // in place of a host.
            Text(
                text = setup.address ?: "runs where the backend does",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The providers found on the machine, or a hint to rediscover when there are none.
            val found = if (setup.providers.isEmpty()) {
                "Nothing found on it. Install something and rediscover."
            } else {
                setup.providers.joinToString(" \u00b7 ") { it.name }
            }
            Text(text = found, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onRename) { Text("Rename") }
                TextButton(onClick = onRediscover) { Text("Rediscover") }
                // The weighted spacer takes up the free width, pushing Remove to the far end, away
                // from the other two buttons.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDelete) { Text("Remove") }
            }
        }
    }
}

/**
 * Asks for a name and, for a remote machine, its address, user and key path.
 */
@Composable
private fun AddSetupDialog(
    onDismiss: () -> Unit,
    onAdd: (String, SshDetails?) -> Unit,
    onTest: suspend (SshDetails) -> List<Provider>,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // The address, attachments and key fields are kept as MutableState objects, not just values,
    // because addSetupDetails reads them directly; the delegated vars beside them drive the text
    // fields.
    val address = remember { mutableStateOf("") }
    var host by address
    val attachmentsDir = remember { mutableStateOf("") }
    var attachments by attachmentsDir
    val identity = remember { mutableStateOf("") }
    var keyPath by identity
    // result is the line shown under the fields after Test, or null to show nothing.
    var result by remember { mutableStateOf<String?>(null) }
    var testing by remember { mutableStateOf(false) }

    // A blank address means the backend's own machine; anything else is an SSH target.
    fun details(): SshDetails? {
        // Both Add and Test use this, so a blank address gives a local setup and also leaves
        // nothing to test.
        if (host.isBlank()) return null
        return addSetupDetails(address, identity, attachmentsDir)
    }

    // Add is enabled only once the name has a non-blank character, and the name is sent trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onAdd(name.trim(), details()) },
                enabled = name.isNotBlank(),
            ) { Text("Add") }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Disabled while a test is running, so a second probe can't start until the first
                // one finishes.
                TextButton(
                    enabled = !testing,
                    onClick = {
                        testing = true
                        result = "Asking\u2026"
                        scope.launch {
                            try {
                                // With a blank address there is nothing to test, so the coroutine
                                // clears the asking message and returns early. The finally block
                                // still runs and clears testing.
                                val found = onTest(details() ?: run { result = null; return@launch })
                                // An empty provider list still means the machine answered, so it
                                // is reported as reachable with nothing on it.
                                result = if (found.isEmpty()) {
                                    "Reachable, but nothing on it."
                                } else {
                                    "Reachable: ${found.joinToString(" \u00b7 ") { it.name }}"
                                }
                            } catch (error: ApiException) {
                                // Only ApiException is turned into a message here; the finally
                                // below resets testing in every case.
                                result = "Not reachable: ${error.message}"
                            } finally {
                                testing = false
                            }
                        }
                    },
                ) { Text("Test") }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
        title = { Text("Add a setup") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    "Leave the address blank for the machine the backend runs on. What it can run is discovered, not typed.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it },
                    label = { Text("Address (host or host:port)") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = attachments,
                    onValueChange = { attachments = it },
                    label = { Text("Attachments folder") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = keyPath,
                    onValueChange = { keyPath = it },
                    label = { Text("Key (path as the backend sees it)") },
                    singleLine = true,
                )
                result?.let {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = it, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/** The SSH details typed in the add dialog. */
internal fun addSetupDetails(
    address: MutableState<String>,
    identity: MutableState<String>,
    attachmentsDir: MutableState<String>,
): SshDetails {
    // The address field may carry a port.
    val (hostname, port) = splitHostAndPort(address.value.trim())
    // Blank key and attachments fields become null, not empty strings. With "  box:2200 " typed in
    // the address, trimming gives "box:2200", so the result has host "box" and port 2200.
    return SshDetails(
        address = hostname,
        port = port,
        identityFile = identity.value.trim().ifEmpty { null },
        attachmentsDir = attachmentsDir.value.trim().ifEmpty { null },
    )
}

/** Take the `host` and the `host:port` forms the sheet places in one field apart. */
private fun splitHostAndPort(typed: String): Pair<String, Int?> {
    // [::1]:2200 for IPv6 literals, host:2200 otherwise, or the host as typed.
    if (typed.startsWith("[")) {
        // Brackets mark an IPv6 literal. For "[::1]:2200", close is 4, the host is "::1" and the
        // remainder ":2200" gives port 2200. For "[::1]" the remainder is empty, so the port is
        // null.
        val close = typed.indexOf(']')
        if (close > 0) {
            val host = typed.substring(1, close)
            val port = typed.substring(close + 1).removePrefix(":").toIntOrNull()
            // When a colon follows the bracket but the rest is not a number, as in "[::1]:x",
            // toIntOrNull gives null and the host is still returned without a port.
            return host to (if (typed.substring(close + 1).startsWith(":")) port else null)
        }
    }
    // Only a single colon is read as a port separator. An unbracketed IPv6 address like "::1" has
    // two and is returned whole with no port.
    val colons = typed.count { it == ':' }
    if (colons == 1) {
        val host = typed.substringBeforeLast(':')
        val port = typed.substringAfterLast(':').toIntOrNull()
        // "host:abc" (port not a number) and ":22" (empty host) both fail this test and fall
        // through to return the whole typed text with no port.
        if (port != null && host.isNotEmpty()) return host to port
    }
    return typed to null
}

/**
 * Asks for a new name for one setup. The field starts with the current name, and the result is
 * trimmed and can't be blank.
 */
@Composable
private fun RenameDialog(
    setup: Setup,
    onDismiss: () -> Unit,
    onRename: (String) -> Unit,
) {
    // The dialog leaves composition whenever renaming is set back to null, so each time it opens
    // this starts again from the setup's current name.
    var name by remember { mutableStateOf(setup.name) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onRename(name.trim()) },
                enabled = name.isNotBlank(),
            ) { Text("Rename") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Rename setup") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "Sessions already running on it keep working -- they refer to the machine, not to what it is called.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
