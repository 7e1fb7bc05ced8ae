package com.example.aiapp

/** One row of the transcript: a single item or a run of tool calls. Every case has a
 * [key] that identifies the row. */
sealed class TranscriptRow {
    abstract val key: Any
    abstract val startSeq: Long

    data class Single(val item: TranscriptItem) : TranscriptRow() {
        override val key get() = item.key
        override val startSeq get() = item.seq
    }

    /** A run of [calls] collapsed into one group, keyed on its first tool call. */
    data class Tools(val calls: List<TranscriptItem.ToolRun>) : TranscriptRow() {
        /**
         * This throws on an empty list, so a Tools row must hold at least one call.
         */
        val id get() = calls.first().runId
        override val key: Any get() = id
        override val startSeq get() = calls.first().seq
    }
}
