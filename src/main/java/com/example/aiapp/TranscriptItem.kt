/*
 * Defines the closed set of transcript rows; each carries a sequence number, and its key falls
 * back to that number unless the subclass overrides it, as ToolRun and PeerNote do.
 */
package com.example.aiapp

sealed class TranscriptItem {
    abstract val seq: Long
    /**
     * Typed Any so subclasses may return a Long or a String; here it is the seq value.
     */
    open val key: Any get() = seq

    data class UserMsg(override val seq: Long, val text: String, val attachments: List<String> = emptyList()) : TranscriptItem()

    data class AssistantMsg(override val seq: Long, val text: String, val settled: Boolean = false) : TranscriptItem()
    data class CommandRow(override val seq: Long, val text: String) : TranscriptItem()
    data class ErrorMsg(override val seq: Long, val message: String) : TranscriptItem()
    data class Note(override val seq: Long, val text: String) : TranscriptItem()
    /**
     * The asks list nests QuestionCard rows inside the run, so they are not separate rows with
     * their own place in the order.
     */
    data class ToolRun(override val seq: Long, val id: String, val runId: String, val tool: String, val input: String, val output: String, val done: Boolean, val asks: List<QuestionCard> = emptyList(), val images: List<String> = emptyList()) : TranscriptItem() {
        /**
         * Key is runId, so two runs with the same runId share a key even when their seq values
         * differ.
         */
        override val key get() = runId
    }

    /**
     * The arrived value defaults to seq, so the key equals seq unless an arrival value is passed.
     */
    data class PeerNote(override val seq: Long, val from: String, val text: String, val arrived: Long = seq) : TranscriptItem() {
        override val key get() = arrived
    }

    data class CompactedNote(override val seq: Long, val preTokens: Long?, val postTokens: Long?) : TranscriptItem()

    data class ClearedNote(override val seq: Long) : TranscriptItem()

    data class ImageItem(override val seq: Long, val ref: String) : TranscriptItem()

    data class QuestionCard(
        override val seq: Long, val id: String, val prompt: String, val header: String?,
        val options: List<QuestionOption>, val multiSelect: Boolean, val answers: List<String>,
    ) : TranscriptItem()
}
