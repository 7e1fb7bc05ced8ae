package com.example.aiapp

/** A decoded agent-stream event, typed far enough for the UI to render and act on. */
sealed class SessionEvent {
    /** A streamed assistant text delta. */
    data class AssistantText(val delta: String) : SessionEvent()

    /** A tool the model started, with its id and input. */
    data class ToolStart(val id: String, val tool: String, val input: String) : SessionEvent()

    /** Incremental output for the running tool [id]. */
    data class ToolUpdate(val id: String, val output: String) : SessionEvent()

    /** The tool [id] finished with [output]. */
    data class ToolEnd(val id: String, val output: String) : SessionEvent()

    /**
     * An image the model produced, by file ref with an optional
     * [about] caption.
     */
    data class Image(val ref: String, val about: String?) : SessionEvent()

    /** The model asked the user to choose, with [options] and a multi-select flag. */
    data class Question(
        val id: String,
        val prompt: String,
        val header: String?,
        val options: List<QuestionOption>,
        /** True when several options may be chosen. */
        val multiSelect: Boolean,
        val about: String?,
    ) : SessionEvent()

    /** The answers for a previously asked question. */
    data class Answered(val id: String, val answers: List<String>) : SessionEvent()

    /** A message from another peer. */
    data class PeerMessage(
        val from: String,
        val text: String,
        /** Optional start of the peer's turn. */
        val turnStart: Long? = null,
    ) : SessionEvent()

    /** A command was queued. */
    data class CommandQueued(val id: String, val text: String) : SessionEvent()
    /** A command was sent. */
    data class CommandSent(val id: String, val text: String) : SessionEvent()

    /** A message was queued, with its attachments. */
    data class MessageQueued(val id: String, val text: String, val attachments: List<String>) : SessionEvent()
    /** A queued message left the queue. */
    data class MessageDropped(val id: String) : SessionEvent()

    /** The active session's settings changed (model / permission mode). */
    data class Settings(val model: String?, val permissionMode: String?) : SessionEvent()

    /** The agent compacted the conversation to free context space. */
    data class Compacted(val preTokens: Long?, val postTokens: Long?, val trigger: String?) : SessionEvent()

    /** Token usage and the optional context size. */
    data class UsageDelta(val tokens: Long, val context: Long?) : SessionEvent()

    /** A user-message turn with its attachments. */
    data class UserMessage(val text: String, val id: String?, val attachments: List<String>) : SessionEvent()

    /** The agent's busy state. */
    data class Status(val state: String) : SessionEvent()

    /** A surfaced agent error. */
    data class Error(val message: String) : SessionEvent()

    /** Any event type this client build doesn't understand yet (forward compatibility). */
    data class Unknown(val type: String) : SessionEvent()

    /** The conversation was cleared. */
    data object Cleared : SessionEvent()
}
