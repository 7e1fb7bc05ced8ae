/*
 * Builds the app's main screen: a title row with refresh and settings buttons, an optional banner
 * for content shared from another app, a tab row, and the selected tab's content. The selected tab
 * and a local refresh counter live in remembered state. Each tab screen gets the same settings and
 * a reload value equal to the caller's reloadToken plus that counter. A change from outside, a tap
 * on refresh, or a return to the foreground therefore reaches whichever tab is showing.
 */
package com.example.aiapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.repeatOnLifecycle
import com.example.wgapplink.ServerSettings

@Composable
fun MainScreen(
    settings: ServerSettings,
    reloadToken: Int,
    share: ShareRequest? = null,
    onOpen: (SessionSummary) -> Unit,
    onSpawn: () -> Unit,
    onImported: (SessionSummary) -> Unit,
    onSettings: () -> Unit,
) {
    // Starts on Sessions and survives recomposition, but resets if MainScreen leaves composition.
    var tab by remember { mutableStateOf(MainTab.Sessions) }
    // Only ever increases, either from the refresh button or from each return to STARTED after the
    // first.
    var refreshToken by remember { mutableIntStateOf(0) }
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Refresh whenever the screen comes back to STARTED, but not on the first start.
    androidx.compose.runtime.LaunchedEffect(owner) {
        // This flag is local to the effect, so if owner changes and the effect relaunches, the
        // next start is again skipped.
        var firstResume = true
        // The block runs each time the lifecycle reaches STARTED. For example, the first start
        // leaves the counter at 0, and going to the background and back makes it 1.
        owner.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
            if (!firstResume) refreshToken += 1
            firstResume = false
        }
    }
    // Back on any other tab returns to Sessions. On Sessions the handler is disabled, so back
    // passes to the next handler.
    BackHandler(enabled = tab != MainTab.Sessions) { tab = MainTab.Sessions }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "AI Sessions",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            Row(verticalAlignment = Alignment.Top) {
                GlyphButton(REFRESH_GLYPH, "Refresh", onClick = { refreshToken += 1 })
                GlyphButton(SETTINGS_GLYPH, "Settings", onClick = onSettings)
            }
        }
        // Content shared in from another app: the user opens the session it belongs in.
        if (share != null) {
            Text(
                text = "${share.summary()} -- open the session it belongs in.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.small)
                    .padding(12.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // Uses the enum ordinal as the index, which matches because the tabs below are drawn in
        // MainTab.entries order.
        PrimaryTabRow(selectedTabIndex = tab.ordinal) {
            MainTab.entries.forEach { entry ->
                Tab(
                    selected = tab == entry,
                    onClick = { tab = entry },
                    text = { Text(entry.label) },
                )
            }
        }
        // Only the selected tab's screen is composed, so switching tabs removes the previous
        // screen and its remembered state.
        when (tab) {
            // If reloadToken is 2 and refreshToken is 1, the screen receives 3. An increase in
            // either value gives the screen a new number to react to.
            MainTab.Sessions -> SessionListScreen(
                settings = settings,
                reloadToken = reloadToken + refreshToken,
                onOpen = onOpen,
                onSpawn = onSpawn,
            )
            MainTab.Import -> ImportScreen(
                settings = settings,
                reloadToken = reloadToken + refreshToken,
                onImported = onImported,
            )
            MainTab.Models -> ModelsScreen(
                settings = settings,
                reloadToken = reloadToken + refreshToken,
            )
            MainTab.Setups -> SetupsScreen(
                settings = settings,
                reloadToken = reloadToken + refreshToken,
            )
        }
    }
}
