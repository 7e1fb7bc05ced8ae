package com.example.aiapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import com.example.wgapplink.localNetworkAllowed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppRoot(
    settingsVersion: Int,
    openRequest: SessionOpenRequest?,
    shareRequest: ShareRequest? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on settingsVersion, so a new version reloads the saved settings from storage and drops
    // any in-memory value.
    var settings by remember(settingsVersion) { mutableStateOf<ServerSettings?>(loadServerSettings(context)) }
    // Not keyed on settingsVersion, so the current screen survives a settings reload.
    var screen by remember { mutableStateOf<Screen>(Screen.Main) }
    var openFailure by remember { mutableStateOf<FailedOpen?>(null) }
    // Bumped whenever the main screen should fetch its session list again (back to main, or a
    // new session from the spawn/import flow).
    var mainRefreshKey by remember { mutableIntStateOf(0) }

    // An incoming share drops back to the main screen unless a session is open; the session
    // screen takes the share itself.
    var activeShare by remember { mutableStateOf<ShareRequest?>(null) }
    // Keyed on the request, so the effect runs again only when a different request arrives.
    LaunchedEffect(shareRequest) {
        if (shareRequest != null) {
            activeShare = shareRequest
            if (screen !is Screen.Session) {
                screen = Screen.Main
            }
        }
    }

    // Without local network access every request fails, so warn before anything else is shown.
    if (!localNetworkAllowed(context)) {
        Text(
            "This app is not allowed to reach local network addresses, so it cannot connect to the backend at all. " +
                "Grant \"local network\" in Android's app settings; until then every screen here will look like the server is down.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    // Copied into a local val so the null check smart-casts and every lambda below captures the
    // non-null settings.
    val current = settings
    if (current == null) {
        // A fresh install has no server address yet, so there's nothing to host a chat screen
        // against — show just the settings screen, editable, until one is saved.
        Box(modifier = Modifier.imePadding(), contentAlignment = Alignment.TopStart) {
            SettingsScreen(
                settings = null,
                onSaved = { saved ->
                    settings = saved
                    screen = Screen.Main
                },
                onBack = null,
            )
        }
        // Returning here skips everything below, including the open-request effect, which first
        // runs once settings are saved and it enters composition.
        return
    }

    // Bumping the key before switching makes the main screen fetch its list again on every return.
    val goBack = {
        mainRefreshKey++
        screen = Screen.Main
    }
    // Back press returns to the session list from any other screen instead of closing the app.
    if (screen !is Screen.Main) {
        BackHandler(onBack = goBack)
    }

    // Opens a session straight from its id; a failure shows a dialog that offers a retry.
    val open: suspend (SessionOpenRequest) -> Unit = { request ->
        openFailure = null
        try {
            // The network call runs on the IO dispatcher, and the screen changes only after it
            // succeeds.
            val summary = withContext(Dispatchers.IO) { fetchSession(current, request.sessionId) }
            screen = Screen.Session(summary)
        } catch (e: ApiException) {
            // Only ApiException becomes a dialog; the failed request is kept so Retry can resend
            // it unchanged.
            openFailure = FailedOpen(request, e.message ?: "Unknown error")
        }
    }
    // A request equal to the last one does not reopen the session, because the effect restarts
    // only when its key changes.
    LaunchedEffect(openRequest) {
        if (openRequest != null) open(openRequest)
    }
    openFailure?.let { failed ->
        AlertDialog(
            onDismissRequest = { openFailure = null },
            confirmButton = {
                TextButton(onClick = { scope.launch { open(failed.request) } }) { Text("Retry") }
            },
            dismissButton = {
                TextButton(onClick = { openFailure = null }) { Text("Cancel") }
            },
            title = { Text("Couldn't open session") },
            text = { Text(failed.message) },
        )
    }

    when (val s = screen) {
        is Screen.Main -> Box(modifier = Modifier.imePadding(), contentAlignment = Alignment.TopStart) {
            MainScreen(
                settings = current,
                reloadToken = mainRefreshKey,
                share = activeShare,
                onOpen = { summary -> screen = Screen.Session(summary) },
                onSpawn = { screen = Screen.Spawn },
                onImported = { summary ->
                    // Same refresh-then-open as a newly spawned session, so the list behind it
                    // includes the imported one.
                    mainRefreshKey++
                    screen = Screen.Session(summary)
                },
                onSettings = { screen = Screen.Settings },
            )
        }
        is Screen.Session -> key(s.summary.id) {
            // Because this sits inside key(s.summary.id), switching to a different session
            // disposes the old screen's state instead of reusing it.
            Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                // Leaves activeShare set until it reports the share consumed, so MainScreen would
                // still see a share this screen never used.
                SessionScreen(
                    settings = current,
                    summary = s.summary,
                    onBack = goBack,
                    onFiles = { target -> screen = s.copy(files = target) },
                    share = activeShare,
                    onShareTaken = { activeShare = null },
                )
                // Stays composed (just overlaid) so closing the file browser returns to this exact
                // session screen rather than re-mounting a fresh one.
                s.files?.let { files ->
                    FilesScreen(
                        settings = current,
                        target = files,
                        onBack = { screen = s.copy(files = null) },
                    )
                }
            }
        }
        is Screen.Spawn -> Box(modifier = Modifier.imePadding(), contentAlignment = Alignment.TopStart) {
            SpawnScreen(
                settings = current,
                onSessionCreated = { spawned ->
                    // Refresh before showing this, otherwise "back" from the new session would
                    // land on a session list that still doesn't include the one just created.
                    mainRefreshKey++
                    screen = Screen.Session(spawned)
                },
                onBack = goBack,
            )
        }
        is Screen.Settings -> Box(modifier = Modifier.imePadding(), contentAlignment = Alignment.TopStart) {
            // On save, the new settings replace the current ones before returning to the main
            // screen, so the refreshed list uses them.
            SettingsScreen(
                settings = current,
                onSaved = { saved ->
                    settings = saved
                    goBack()
                },
                onBack = goBack,
            )
        }
    }

    // Outside the `screen` when-block so alerts show whatever screen is active.
    SessionAlerts(onOpen = { request -> scope.launch { open(request) } })
}
