/*
 * Builds a new-session form from the server's list of setups. On every recomposition, the chosen
 * setup and provider are worked out again from the stored picks, falling back to the first
 * entries. The provider's kind decides the extra fields: "claude_cli" adds model, folder and
 * permission mode, and "llama" adds the local-model picker, context size and temperature. Local
 * models are fetched only when a llama provider first becomes active, and they are kept after
 * that. Create passes the whole form's state, including busy and spawnError, to spawnAndReport in
 * a coroutine.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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

/** The new-session form: a setup, one of its providers, and what that provider takes. */
@Composable
fun SpawnScreen(
    settings: ServerSettings,
    onSessionCreated: (SessionSummary) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var setups by remember { mutableStateOf<LoadState<List<Setup>>>(LoadState.Loading) }
    var localModels by remember { mutableStateOf<LoadState<List<LocalModel>>>(LoadState.Loading) }
    // These hold only the user's picks. Null, or an id or name that no longer matches, falls back
    // to the first entry.
    var setupId by remember { mutableStateOf<String?>(null) }
    var providerName by remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf("") }
    val model = remember { mutableStateOf("") }
    val modelKey = remember { mutableStateOf("") }
    val cwd = remember { mutableStateOf("") }
    // Starts on the first mode, so the permissions chip group always has a selection.
    val permissionMode = remember { mutableStateOf(PERMISSION_MODES.first()) }
    // Context size and temperature are kept as raw text; nothing on this screen validates them.
    val contextSize = remember { mutableStateOf("") }
    val temperature = remember { mutableStateOf("") }
    val spawnError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Keyed on settings, so a new settings object reloads the list. An ApiException becomes an
    // error state through LoadState.failed.
    LaunchedEffect(settings) {
        setups = try {
            LoadState.Loaded(withContext(Dispatchers.IO) { loadSetups(settings) })
        } catch (e: ApiException) {
            LoadState.failed(e)
        }
    }

    // No pick yet falls to the first setup and its first provider.
    val loaded = (setups as? LoadState.Loaded)?.value.orEmpty()
    // For example, with setups A (id "1") and B (id "2"), a null setupId picks A. If B has
    // providers x and y and providerName is null, chosen is x.
    val setup = loaded.firstOrNull { it.id == setupId } ?: loaded.firstOrNull()
    val chosen = setup?.providers?.firstOrNull { it.name == providerName } ?: setup?.providers?.firstOrNull()
    // Both flags are false when there is no provider. Any other kind shows only the title field.
    val isClaude = chosen?.kind == "claude_cli"
    val isLlama = chosen?.kind == "llama"

    // The local models are fetched once a llama provider is picked.
    LaunchedEffect(settings, isLlama) {
        // The Loaded check keeps a fetched list when the user switches away and back. An Error, or
        // a Loading left behind when a key change cancelled the fetch, is retried the next time
        // isLlama turns true.
        if (isLlama && localModels !is LoadState.Loaded) {
            localModels = try {
                // The first key is pre-selected only when none is chosen, so an earlier pick
                // survives. An empty list leaves modelKey as "".
                LoadState.Loaded(withContext(Dispatchers.IO) { fetchLocalModels(settings) }).also { found ->
                    if (modelKey.value.isEmpty()) modelKey.value = found.value.firstOrNull()?.key.orEmpty()
                }
            } catch (e: ApiException) {
                LoadState.failed(e)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            GlyphButton(BACK_GLYPH, label = "Back", onClick = onBack)
            Spacer(Modifier.width(GLYPH_BUTTON_MARGIN))
            Text("New session", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.height(8.dp))

        when (val state = setups) {
            is LoadState.Loading -> CircularProgressIndicator()
            is LoadState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            is LoadState.Loaded -> {
                // Chips map names back to setups with first, so two setups sharing a name resolve
                // to the earlier one. Clearing providerName makes the new setup start on its first
                // provider.
                ChipGroup("Setup", state.value.map { it.name }, setup?.name) { name ->
                    setupId = state.value.first { it.name == name }.id
                    providerName = null
                }
                // With no providers, only this note shows: there are no fields and no Create
                // button.
                if (setup != null && chosen == null) {
                    Text("${setup.name} has no providers.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (setup != null && chosen != null) {
                    ChipGroup("Provider", setup.providers.map { it.name }, chosen.name) { providerName = it }
                    Spacer(Modifier.height(8.dp))
                    FormField(title, "Title")
                    if (isClaude) {
                        FormField(model, "Model")
                        FormField(cwd, "Working folder")
                        ChipGroup("Permissions", PERMISSION_MODES, permissionMode.value) { permissionMode.value = it }
                    }
                    if (isLlama) {
                        // Context size and temperature are shown whatever state the model list is
                        // in.
                        when (val models = localModels) {
                            is LoadState.Loading -> CircularProgressIndicator()
                            is LoadState.Error -> Text(models.message, color = MaterialTheme.colorScheme.error)
                            is LoadState.Loaded -> if (models.value.isEmpty()) {
                                Text("No local models yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            } else {
                                // If the stored modelKey is not among the keys, no chip is marked,
                                // yet that key is still what gets sent.
                                ChipGroup("Local model", models.value.map { it.key }, modelKey.value) { modelKey.value = it }
                            }
                        }
                        FormField(contextSize, "Context size")
                        FormField(temperature, "Temperature")
                    }
                    Spacer(Modifier.height(16.dp))
                    spawnError.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                    }
                    // busy is set before the launch, and nothing on this screen clears it.
                    // Clearing it rests with spawnAndReport, which receives the same state holder.
                    if (busy.value) {
                        GlyphSpinner("Creating session")
                    } else {
                        Button(
                            onClick = {
                                spawnError.value = null
                                busy.value = true
                                scope.launch {
                                    // setup and chosen go as the values current at the click. The
                                    // text fields and permission mode go as MutableState holders
                                    // rather than plain strings.
                                    spawnAndReport(
                                        onSessionCreated, settings, setup, chosen, isLlama, title, modelKey, model,
                                        isClaude, cwd, permissionMode, contextSize, temperature, spawnError, busy,
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Create")
                        }
                    }
                }
            }
        }
    }
}

/** One labelled text field of the form. */
@Composable
private fun FormField(value: MutableState<String>, label: String) {
    // Every keystroke is written straight into the given holder, and the spacer leaves 8dp below
    // each field.
    OutlinedTextField(
        value = value.value, onValueChange = { value.value = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
    )
    Spacer(Modifier.height(8.dp))
}
