/*
 * Renders one repo row of a lazy list, with that repo's files listed beneath it when it is the
 * open repo. openRepo holds the single open repo id, and repoFiles holds the load state of the
 * file list. Both are handed to RepoOpenAction as the row's toggle. Under an expanded row, each
 * file row is marked as downloading when a running download in modelsState has the key
 * "repoId/path". Each file row also gets a FileDownloadAction that reports to actionError and
 * modelsState.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

internal class RepoItemContent(
  private val items: List<RemoteRepo>,
  private val coroutineScope: CoroutineScope,
  private val settings: ServerSettings,
  private val openRepo: MutableState<String?>,
  private val repoFiles: MutableState<LoadState<List<RemoteFile>>?>,
  private val modelsState: MutableState<LoadState<Models>>,
  private val actionError: MutableState<String?>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val repo = items[index]
    // Because openRepo holds one id, at most one row is expanded at a time. A null value means no
    // row is expanded.
    val expanded = openRepo.value == repo.id
    // expanded is a remember key, so the toggle action is rebuilt whenever the row opens or closes
    // and always receives the current state.
    RepoRow(repo = repo, expanded = expanded, onToggle = remember(expanded, repo, coroutineScope, settings) {
      RepoOpenAction(expanded, repo, coroutineScope, openRepo, repoFiles, settings)
    })
    if (expanded) {
      // repoFiles is one shared state, not kept per repo. It is only drawn under the row whose id
      // matches openRepo.
      when (val files = repoFiles.value) {
        is LoadState.Loading -> CircularProgressIndicator()
        is LoadState.Error -> Text(text = files.message, color = MaterialTheme.colorScheme.error)
        is LoadState.Loaded -> Column(verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start) {
          // Keys of downloads that are currently running, as "repoId/path"
          val busyKeys =
              modelsState.value.let { (it as? LoadState.Loaded)?.value?.downloads.orEmpty() }
              .filter { it.state == "running" }.map { it.key }.toSet()
          // For repo "org/m" and file "a.bin", the key is "org/m/a.bin". While modelsState is not
          // Loaded, busyKeys is empty, so no file row shows as downloading.
          files.value.forEach { file ->
            RepoFileRow(file = file, downloading = (repo.id + "/" + file.path) in busyKeys, onDownload =
                remember(coroutineScope, settings, repo, file) {
                  FileDownloadAction(coroutineScope, settings, repo, file, actionError, modelsState)
                })
          }
        }

        // A null value means no file load state exists yet, so nothing is drawn below the row.
        null -> {
        }
      }
    }
  }
}
