/*
 * Shows the models a server holds, its downloads in progress, and a remote repository search whose
 * files can be downloaded. ModelsScreen keeps all state in remembered holders: a polling loop
 * refreshes the models list, and button handlers launch coroutines that call the server on the IO
 * dispatcher and write the result back. Each write recomposes the lazy list. The card composables
 * further down only render values and pass clicks back up, and gigabytes formats every byte count
 * they show.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the fetch on the IO dispatcher and replaces the state with Loaded or a failure built from
 * the ApiException. Any other exception reaches the caller. The state is never set back to Loading
 * here, so the previous list stays on screen until the new answer arrives.
 */
internal suspend fun reloadModels(settings: ServerSettings, models: MutableState<LoadState<Models>>) {
    models.value = try {
        withContext(Dispatchers.IO) { LoadState.Loaded(fetchModels(settings)) }
    } catch (e: ApiException) {
        LoadState.failed(e)
    }
}

@Composable
fun ModelsScreen(settings: ServerSettings, reloadToken: Int) {
    val scope = rememberCoroutineScope()
    // Written by the polling loop and by the delete and start handlers, and read by the download
    // rows to decide which file buttons to disable.
    val models = remember { mutableStateOf<LoadState<Models>>(LoadState.Loading) }
    val query = remember { mutableStateOf("") }
    // Null means no search has run yet, which hides the whole search results section.
    val results = remember { mutableStateOf<LoadState<List<RemoteRepo>>?>(null) }
    // Id of the single repo whose files are shown; opening another repo replaces it.
    val expandedRepo = remember { mutableStateOf<String?>(null) }
    // One file list shared by whichever repo is open, so it must be guarded against answers for a
    // repo that is no longer open.
    val files = remember { mutableStateOf<LoadState<List<RemoteFile>>?>(null) }
    // Set by the cancel, delete and start handlers; a successful action writes null, which clears
    // the banner.
    val actionError = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf<Job?>(null) }

    // Keyed on reloadToken, so a new token cancels the running loop and starts one that reloads at
    // once. Each pass waits for the fetch to finish and then 1500 ms, so the period is the fetch
    // time plus 1.5 seconds. The loop stops when the screen leaves composition.
    LaunchedEffect(reloadToken) {
        while (true) {
            reloadModels(settings, models)
            delay(1500)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // The banner takes space only while an action error is set.
        actionError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
        }

        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("Search HuggingFace GGUF models") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // Disabled for an empty or all-whitespace query.
        TextButton(
            enabled = query.value.isNotBlank(),
            onClick = {
                expandedRepo.value = null
                results.value = LoadState.Loading
                // A newer search replaces one still under way, so an older reply can't land last.
                search.value?.cancel()
                search.value = scope.launch {
                    // query.value is read when the coroutine starts, so the search uses the text
                    // as it stands at the click.
                    results.value = try {
                        LoadState.Loaded(
                            withContext(Dispatchers.IO) { searchModels(settings, query.value) }
                        )
                    } catch (e: ApiException) {
                        LoadState.failed(e)
                    }
                }
            }
        ) {
            Text("Search")
        }

        Spacer(Modifier.height(8.dp))

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // While loading, an empty item stands in for the whole models section. An error
            // replaces the section with its message.
            when (val loaded = models.value) {
                LoadState.Loading -> item { }
                is LoadState.Error -> item {
                    Text(loaded.message, color = MaterialTheme.colorScheme.error)
                }
                is LoadState.Loaded -> {
                    // The Downloads heading appears only when there is at least one download.
                    if (loaded.value.downloads.isNotEmpty()) {
                        item { SectionLabel("Downloads") }
                        // Lazy lists reject repeated keys, so later duplicates are dropped.
                        val downloads = loaded.value.downloads
                        // A download is identified by the pair of key and run. For entries
                        // (k1,r1), (k1,r2), (k1,r1), the first two are kept and the third is
                        // dropped. The debug counter then rises once for this pass, not once per
                        // dropped entry.
                        val seenDownloads = HashSet<Any?>(downloads.size)
                        val uniqueDownloads = downloads.filter { seenDownloads.add(it.key to it.run) }
                        if (uniqueDownloads.size != downloads.size) {
                            DebugStats.count("list items dropped for a repeated key")
                        }
                        items(
                            uniqueDownloads,
                            key = { it.key to it.run }
                        ) { download ->
                            DownloadCard(
                                download = download,
                                onCancel = {
                                    scope.launch {
                                        // A successful cancel clears any earlier error. The list
                                        // is not reloaded here, so the new state appears on the
                                        // next poll. The fallback text covers an exception with no
                                        // message.
                                        actionError.value = try {
                                            withContext(Dispatchers.IO) { cancelDownload(settings, download.key) }
                                            null
                                        } catch (e: ApiException) {
                                            e.message ?: "Cancel failed"
                                        }
                                    }
                                }
                            )
                        }
                    }
                    // The Local heading always shows once models are loaded, with a placeholder
                    // line when the list is empty.
                    item { SectionLabel("Local") }
                    if (loaded.value.local.isEmpty()) {
                        item { Text("No models downloaded yet.") }
                    }
                    val local = loaded.value.local
                    val seenLocal = HashSet<Any?>(local.size)
                    // Local models are deduplicated by key alone.
                    val uniqueLocal = local.filter { seenLocal.add(it.key) }
                    if (uniqueLocal.size != local.size) {
                        DebugStats.count("list items dropped for a repeated key")
                    }
                    items(
                        uniqueLocal,
                        key = { it.key }
                    ) { model ->
                        LocalModelCard(
                            model = model,
                            onDelete = {
                                scope.launch {
                                    // Reloads right after a delete so the model disappears without
                                    // waiting for the next poll. reloadModels catches its own
                                    // ApiException, so this catch only sees delete failures.
                                    actionError.value = try {
                                        withContext(Dispatchers.IO) { deleteModel(settings, model.key) }
                                        reloadModels(settings, models)
                                        null
                                    } catch (e: ApiException) {
                                        e.message ?: "Delete failed"
                                    }
                                }
                            }
                        )
                    }
                }
            }

            // The section appears only after the first search and stays afterwards, showing the
            // latest result or error.
            results.value?.let { loaded ->
                item { SectionLabel("Search results") }
                when (loaded) {
                    LoadState.Loading -> item { }
                    is LoadState.Error -> item {
                        Text(loaded.message, color = MaterialTheme.colorScheme.error)
                    }
                    is LoadState.Loaded -> {
                        val repos = loaded.value
                        val seenRepos = HashSet<Any?>(repos.size)
                        // Search results are deduplicated by repo id, which is also their list
                        // key.
                        val uniqueRepos = repos.filter { seenRepos.add(it.id) }
                        if (uniqueRepos.size != repos.size) {
                            DebugStats.count("list items dropped for a repeated key")
                        }
                        items(
                            uniqueRepos,
                            key = { it.id }
                        ) { repo ->
                            val expanded = expandedRepo.value == repo.id
                            RepoRow(
                                repo = repo,
                                expanded = expanded,
                                onToggle = {
                                    if (expandedRepo.value == repo.id) {
                                        expandedRepo.value = null
                                    } else {
                                        expandedRepo.value = repo.id
                                        files.value = LoadState.Loading
                                        scope.launch {
                                            val found = try {
                                                LoadState.Loaded(
                                                    withContext(Dispatchers.IO) { fetchRepoFiles(settings, repo.id) }
                                                )
                                            } catch (e: ApiException) {
                                                LoadState.failed(e)
                                            }
                                            // A late answer for a repo no longer open is dropped,
                                            // so it never shows under another.
                                            if (expandedRepo.value == repo.id) files.value = found
                                        }
                                    }
                                }
                            )

                            // The file rows are emitted inside the same lazy item as the repo
                            // card, not as separate list items.
                            if (expanded) {
                                when (val detail = files.value) {
                                    LoadState.Loading -> Text(
                                        "Loading files...",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    is LoadState.Error -> Text(
                                        detail.message,
                                        color = MaterialTheme.colorScheme.error
                                    )
                                    is LoadState.Loaded -> detail.value.forEach { remoteFile ->
                                        val current = models.value
                                        RepoFileRow(
                                            file = remoteFile,
                                            downloading = current is LoadState.Loaded &&
                                                current.value.downloads.any {
                                                    it.repo == repo.id &&
                                                        it.file == remoteFile.path &&
                                                        it.state == "running"
                                                },
                                            onDownload = {
                                                actionError.value = null
                                                scope.launch {
                                                    // Reloads after starting so the new download card
                                                    // and the disabled button show at once instead of on
                                                    // the next poll. As with delete, this catch only
                                                    // sees failures of the start call.
                                                    actionError.value = try {
                                                        withContext(Dispatchers.IO) { startDownload(settings, repo.id, remoteFile.path) }
                                                        reloadModels(settings, models)
                                                        null
                                                    } catch (e: ApiException) {
                                                        e.message ?: "Start failed"
                                                    }
                                                }
                                            }
                                        )
                                    }
                                    // The only place that opens a repo sets the file list to
                                    // Loading right after, so this branch exists to cover the null
                                    // case of the when.
                                    null -> {}
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    // Spacing above and below keeps sections apart inside the lazy list.
    Spacer(Modifier.height(12.dp))
    Text(text, style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(4.dp))
}

@Composable
fun DownloadCard(download: Download, onCancel: () -> Unit) {
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(download.file, style = MaterialTheme.typography.titleSmall)
            Text(
                download.repo,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(8.dp))
            // Copied to a local val so the null check smart-casts it. A null, zero or negative
            // total takes the indeterminate branch, which also avoids dividing by zero.
            val total = download.total
            if (total != null && total > 0) {
                // Progress is a fraction of done over total. For example, 500_000_000 of
                // 2_000_000_000 bytes gives 0.25.
                LinearProgressIndicator(
                    progress = { download.done.toFloat() / total.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                    color = progressColor
                )
                Text(
                    "${gigabytes(download.done)} of ${gigabytes(total)}",
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                // Size unknown: indeterminate bar and a running byte count.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = progressColor
                )
                Text(
                    "${gigabytes(download.done)} so far, total size unknown",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The error line is shown only when the download carries an error.
            download.error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Row {
                Text(
                    download.state,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // Cancel is offered only while the state is exactly "running"; any other state
                // shows the label alone.
                if (download.state == "running") {
                    TextButton(onClick = onCancel) {
                        Text("Cancel")
                    }
                }
            }
        }
    }
}

@Composable
fun LocalModelCard(model: LocalModel, onDelete: () -> Unit) {
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(model.file, style = MaterialTheme.typography.titleSmall)
                // Repo name and size are shown together in one secondary line.
                Text(
                    "${model.repo} · ${gigabytes(model.bytes)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            TextButton(onClick = onDelete) {
                Text("Delete")
            }
        }
    }
}

@Composable
fun RepoRow(
    repo: RemoteRepo,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // StartEllipsis trims the front of a long id, so its end stays visible.
                Text(
                    repo.id,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.StartEllipsis
                )
                Text(
                    "${repo.downloads} downloads · ${repo.likes} likes",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            TextButton(onClick = onToggle) {
                Text(if (expanded) "Hide" else "Files")
            }
        }
    }
}

@Composable
fun RepoFileRow(
    file: RemoteFile,
    downloading: Boolean,
    onDownload: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(file.path, style = MaterialTheme.typography.bodyMedium)
            Text(
                gigabytes(file.bytes),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Disabled once the file is already local or a running download exists for it. In the
        // label, "Downloaded" takes precedence over "Downloading".
        TextButton(
            enabled = !file.have && !downloading,
            onClick = onDownload
        ) {
            Text(
                when {
                    file.have -> "Downloaded"
                    downloading -> "Downloading"
                    else -> "Download"
                }
            )
        }
    }
}

/**
 * Uses decimal units, with 1_000_000_000 bytes as the switch to GB. 1_500_000_000 gives "1.50 GB"
 * and 750_000_000 gives "750 MB". 999_999_999 stays below the threshold and rounds to "1000 MB".
 */
private fun gigabytes(bytes: Long): String =
    if (bytes >= 1_000_000_000) {
        "%.2f GB".format(bytes / 1_000_000_000.0)
    } else {
        "%.0f MB".format(bytes / 1_000_000.0)
    }
