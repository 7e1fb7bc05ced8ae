/*
 * Runs the blocking part of a session delete: the server-side removal, then a purge of that
 * session's cached transcript.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

internal class DeleteSessionIoBlock(
    private val settings: ServerSettings,
    private val session: SessionSummary,
    private val transcriptCache: TranscriptCache,
    private val alsoDeleteForeign: MutableState<Boolean>
) {
    suspend fun invoke(coroutineScope: CoroutineScope): Any? {
        // The flag is read at call time, so the latest choice applies; if this call throws, the
        // purge is skipped.
        deleteSession(settings, session.id, alsoDeleteForeign.value)
        return transcriptCache.session(session.id).purge()
    }
}
