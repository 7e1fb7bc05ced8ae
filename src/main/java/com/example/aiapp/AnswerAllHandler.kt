package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the session context, so callers pass only the answers and a completion callback to
 * answerAll.
 */
class AnswerAllHandler(private val settings: ServerSettings, private val summary: SessionSummary, private val scope: CoroutineScope, private val actionError: MutableState<String?>) : Function2<List<QuestionAnswer>, Function0<Unit>, Unit> {
    override fun invoke(p1: List<QuestionAnswer>, p2: Function0<Unit>) {
        answerAll(settings, summary, scope, actionError, p1, p2)
    }
}
