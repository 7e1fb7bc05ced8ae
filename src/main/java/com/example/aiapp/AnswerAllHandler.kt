/*
 * Adapts answerAll to a function taking the answers and a completion callback, with settings,
 * session summary, coroutine scope and error state bound at construction.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

class AnswerAllHandler(private val settings: ServerSettings, private val summary: SessionSummary, private val scope: CoroutineScope, private val actionError: MutableState<String?>) : (List<QuestionAnswer>, () -> Unit) -> Unit {
    override fun invoke(answers: List<QuestionAnswer>, onDone: () -> Unit) {
        answerAll(settings, summary, scope, actionError, answers, onDone)
    }
}
