/*
 * Binds the server settings, session summary, coroutine scope and error state into a callable that
 * passes each list of answers to answerAll.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

/**
 * onDone goes to answerAll as it is; this class never calls it itself.
 */
class ToolCardAnswerCallback(private val settings: ServerSettings, private val summary: SessionSummary, private val scope: CoroutineScope, private val actionError: MutableState<String?>) : (List<QuestionAnswer>, () -> Unit) -> Unit { override fun invoke(pairs: List<QuestionAnswer>, onDone: () -> Unit) = answerAll(settings, summary, scope, actionError, pairs, onDone) }
