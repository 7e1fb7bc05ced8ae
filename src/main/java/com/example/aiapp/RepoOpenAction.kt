package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Toggles a repository: closes it when open, otherwise opens it and loads its file list.
internal class RepoOpenAction(
    private val open: Boolean,
    private val repo: RemoteRepo,
    private val scope: CoroutineScope,
    private val openRepo: MutableState<String?>,
    private val repoFiles: MutableState<LoadState<List<RemoteFile>>?>,
    private val settings: ServerSettings,
) : () -> Unit {
    /**
     * The open flag is fixed when the action is built, so this toggles from that snapshot and
     * never re-reads openRepo.
     */
    override fun invoke() {
        if (open) {
            // Closing leaves repoFiles as it is.
            openRepo.value = null
        } else {
            openRepo.value = repo.id
            // Loading is set before the fetch starts, so the previous repository's files stop
            // showing at once.
            repoFiles.value = LoadState.Loading
            scope.launch {
                val found = try {
                    withContext(Dispatchers.IO) { LoadState.Loaded(fetchRepoFiles(settings, repo.id)) }
                } catch (e: ApiException) {
                    LoadState.failed(e)
                }
                // A late answer for a repository no longer open is dropped, so it never shows
                // under another.
                if (openRepo.value == repo.id) repoFiles.value = found
            }
        }
    }
}
