// The plain stand-in of ai-server for runs and tests: sessions as plain agents whose events are
// computed from what the user sends (the triggers are listed at Agent.play).
package stubs.aiserver

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** A message or command waiting for the turn in progress to end. */
class Queued(val id: String, val text: String, val attachments: List<String>)

/** One session. Its history is the list of event frames of the app's Events.kt, numbered from 1. */
class Agent(
    private val server: AiServer,
    val id: String,
    val machine: Machine,
    val backend: Backend,
    @Volatile var title: String,
    @Volatile var model: String?,
    @Volatile var permissionMode: String?,
    @Volatile var cwd: String?,
    val params: Map<String, String>,
    val imported: Boolean,
    /** The agent's own transcript file, kept beside it on the setup, when it keeps one. */
    internal var own: File?,
) {
    @Volatile var notify = true
    @Volatile var status = "idle"
    @Volatile var contextTokens: Long? = null
    @Volatile var lastActivity = now()
    internal val feed = Feed()
    private val history = ArrayList<JSONObject>()
    private var nextSeq = 1L
    private val queue = ArrayList<Queued>()
    private val commands = ArrayList<Queued>()
    private var turn: Thread? = null
    private var question: String? = null
    private val answers = LinkedBlockingQueue<List<String>>()
    @Volatile private var halted = false
    @Volatile private var ending = false
    private val uploads = File(server.work, "attachments-$id").apply { mkdirs() }
    private val keepsOwn = own != null

    /** The events so far, oldest first. */
    val events: List<JSONObject> @Synchronized get() = history.map { JSONObject(it.toString()) }

    fun eventsOf(type: String) = events.filter { it.getString("type") == type }

    /** Waits up to [timeoutMs] for the turns in progress, and what they left queued, to end. */
    fun settle(timeoutMs: Long = 10_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (synchronized(this) { turn != null } && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    fun toJson(): JSONObject = JSONObject().put("id", id).put("setup", machine.id).put("setupName", machine.name)
        .put("provider", backend.name).put("title", title).put("keepsOwnTranscript", keepsOwn)
        .put("imported", imported).put("notify", notify).put("status", status).put("lastActivity", lastActivity)
        .also { json ->
            model?.let { json.put("model", it) }
            permissionMode?.let { json.put("permissionMode", it) }
            cwd?.let { json.put("cwd", it) }
            contextTokens?.let { json.put("contextTokens", it) }
            if (backend.kind == AiServer.CLAUDE) json.put("maxImageEdge", MAX_IMAGE_EDGE)
        }

    /** Writes the head line of the agent's own transcript: where it works and what it is called. */
    internal fun begin() {
        own?.let { file ->
            file.parentFile.mkdirs()
            file.appendText(JSONObject().put("type", "meta").put("title", title).apply { cwd?.let { put("cwd", it) } }
                .toString() + "\n")
        }
    }

    /** Adds one event to the history, its own transcript and every open stream. */
    @Synchronized
    internal fun emit(type: String, vararg fields: Pair<String, Any>): JSONObject {
        val event = JSONObject().put("type", type).put("seq", nextSeq++).put("ts", now())
        fields.forEach { (key, value) -> event.put(key, value) }
        history += event
        lastActivity = event.getDouble("ts")
        if (!halted) own?.appendText("$event\n")
        feed.send(dataFrame(event))
        return event
    }

    /** Adds an event read from a transcript file, keeping its own fields and time. */
    @Synchronized
    internal fun replay(line: JSONObject) {
        line.put("seq", nextSeq++)
        if (!line.has("ts")) line.put("ts", now())
        history += line
        if (line.getString("type") == "usageDelta" && line.has("context")) contextTokens = line.getLong("context")
    }

    private fun status(state: String) {
        status = state
        emit("status", "state" to state)
    }

    /** Subscribes a stream after [after]: a `reset` first when that history is gone here, then the events it lacks. */
    @Synchronized
    internal fun follow(after: Long): LinkedBlockingQueue<String> {
        val queue = feed.subscribe()
        val first = history.firstOrNull()?.getLong("seq") ?: nextSeq
        if (after >= nextSeq || after < first - 1) {
            queue.put(RESET_FRAME)
            history.forEach { queue.put(dataFrame(it)) }
        } else {
            history.filter { it.getLong("seq") > after }.forEach { queue.put(dataFrame(it)) }
        }
        return queue
    }

    /**
     * Rebuilds the history from what the transcript shows (status, usage and queue frames
     * dropped) and numbers it from 1 again, as a restarted server would; open streams get a
     * `reset` and the new history.
     */
    @Synchronized
    fun resetHistory() {
        val kept = history.filter { it.getString("type") !in TRANSIENT }
        history.clear()
        nextSeq = 1
        kept.forEach { history += it.put("seq", nextSeq++) }
        feed.send(RESET_FRAME + history.joinToString("") { dataFrame(it) })
    }

    /**
     * One page of the history, oldest first: the newest [limit] events below [before] and above
     * [after]; with [coalesce], runs of assistantText deltas come as one event (the seq and time
     * of its first delta) and count once.
     */
    @Synchronized
    fun page(limit: Int, before: Long?, after: Long?, coalesce: Boolean): JSONArray {
        val range = history.filter { (before == null || it.getLong("seq") < before) && (after == null || it.getLong("seq") > after) }
        val rows = ArrayList<JSONObject>()
        for (event in range) {
            val last = rows.lastOrNull()
            if (coalesce && last != null && last.getString("type") == "assistantText" && event.getString("type") == "assistantText") {
                last.put("delta", last.getString("delta") + event.getString("delta"))
            } else {
                rows += JSONObject(event.toString())
            }
        }
        return JSONArray(rows.takeLast(limit))
    }

    /** POST /sessions/:id/attachments: keeps the multipart's file and returns its name as the id. */
    fun upload(request: AiServer.Request): String {
        val type = request.exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val boundary = "--" + type.substringAfter("boundary=", "").ifEmpty { fail(400, "Not a multipart upload") }
        val raw = request.raw
        val text = String(raw, Charsets.ISO_8859_1)
        val headEnd = text.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: fail(400, "The upload has no part")
        val dataEnd = text.indexOf("\r\n$boundary", headEnd).takeIf { it >= 0 } ?: fail(400, "The upload is cut short")
        val head = text.substring(0, headEnd)
        val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "file"
        val mime = Regex("Content-Type:\\s*(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: ""
        // An image named without an extension gets one from its type, so its id says what it is.
        val suffix = if ('.' !in name && mime.startsWith("image/")) "." + mime.substringAfter('/') else ""
        val id = server.nextId("a") + "-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_") + suffix
        File(uploads, id).writeBytes(raw.copyOfRange(headEnd + 4, dataEnd))
        return id
    }

    /** GET /sessions/:id/files/:name: an uploaded attachment's bytes. */
    fun file(name: String): ByteArray {
        val file = File(uploads, name)
        if (name.contains('/') || !file.isFile) fail(404, "No file $name in this session")
        return file.readBytes()
    }

    /** The POST /sessions/:id/<what> calls. */
    fun control(what: String, body: JSONObject) {
        when (what) {
            "message" -> message(body.getString("text"), body.optJSONArray("attachmentIds")?.strings().orEmpty())
            "unqueue" -> unqueue(body.getString("messageId"))
            "answer" -> answer(body.getString("questionId"), body.getJSONArray("answers").strings())
            "interrupt" -> synchronized(this) { turn?.interrupt() }
            "stop" -> stop()
            "start" -> synchronized(this) {
                if (status != "exited") fail(409, "This session is already running")
                status("idle")
            }
            "model" -> synchronized(this) {
                val chosen = body.getString("model")
                if (backend.kind == AiServer.LLAMA && chosen !in server.models.keys()) fail(400, "No local model \"$chosen\"")
                model = chosen
                emit("settings", "model" to chosen)
            }
            "permission-mode" -> synchronized(this) {
                val mode = body.getString("mode")
                if (mode !in AiServer.MODES) fail(400, "Unknown permission mode $mode")
                permissionMode = mode
                emit("settings", "permissionMode" to mode)
            }
            "notify" -> notify = body.getBoolean("notify")
            "title" -> rename(body.getString("title"))
            "cwd" -> {
                val path = body.getString("cwd")
                if (!machine.resolve(path).isDirectory) fail(400, "There is no folder $path on ${machine.name}")
                cwd = path
            }
            "command" -> command(body.getString("text"))
            "compact" -> synchronized(this) {
                if (turn != null) fail(409, "The session is working; compact it after this turn")
                compact("manual")
                status(if (status == "exited") "exited" else "awaitingInput")
            }
            else -> fail(404, "No such call: POST /sessions/$id/$what")
        }
    }

    private fun rename(newTitle: String) {
        if (newTitle.isBlank()) fail(400, "A title can't be blank")
        title = newTitle
        own?.appendText(JSONObject().put("type", "meta").put("title", newTitle).toString() + "\n")
    }

    @Synchronized
    fun message(text: String, attachments: List<String>) {
        if (status == "exited") fail(409, "This session has exited; start it first")
        attachments.firstOrNull { !File(uploads, it).isFile }?.let { fail(400, "No attachment $it in this session") }
        val message = Queued(server.nextId("m"), text, attachments)
        if (turn != null) {
            queue += message
            emit("messageQueued", "id" to message.id, "text" to text, "attachments" to JSONArray(attachments))
        } else {
            run(message)
        }
    }

    @Synchronized
    private fun unqueue(messageId: String) {
        val message = queue.firstOrNull { it.id == messageId } ?: fail(409, "That message is no longer waiting")
        queue -= message
        emit("messageDropped", "id" to messageId)
    }

    @Synchronized
    private fun answer(questionId: String, chosen: List<String>) {
        if (question != questionId) fail(409, "Question $questionId is not open")
        question = null
        emit("answered", "id" to questionId, "answers" to JSONArray(chosen))
        answers.put(chosen)
    }

    @Synchronized
    private fun command(text: String) {
        val command = Queued(server.nextId("c"), text, emptyList())
        if (turn != null) {
            commands += command
            emit("commandQueued", "id" to command.id, "text" to text)
        } else {
            runCommand(command)
            if (status != "exited") status("awaitingInput")
        }
    }

    /** The commands of Commands.kt: /compact, /clear and /rename; others are an error event. */
    private fun runCommand(command: Queued) {
        emit("commandSent", "id" to command.id, "text" to command.text)
        val text = command.text.trim()
        when {
            text == "/compact" -> compact("manual")
            text == "/clear" -> {
                contextTokens = null
                emit("cleared")
            }
            text.startsWith("/rename ") && text.removePrefix("/rename ").isNotBlank() -> rename(text.removePrefix("/rename ").trim())
            else -> emit("error", "message" to "Unknown command ${text.substringBefore(' ')}")
        }
    }

    private fun compact(trigger: String) {
        status("compacting")
        val before = contextTokens ?: 0L
        contextTokens = before / 4
        emit("compacted", "preTokens" to before, "postTokens" to before / 4, "trigger" to trigger)
    }

    /** POST /sessions/:id/stop: ends the turn, drops what waits, and the session exits. */
    fun stop() {
        val running = synchronized(this) {
            ending = true
            turn?.also { it.interrupt() }
        }
        running?.join(5_000)
        synchronized(this) {
            ending = false
            queue.forEach { emit("messageDropped", "id" to it.id) }
            queue.clear()
            commands.clear()
            status("exited")
        }
        server.alert(this, "exited")
    }

    internal fun halt() {
        halted = true
        synchronized(this) { turn?.interrupt() }
    }

    fun delete(deleteForeign: Boolean) {
        halt()
        if (deleteForeign) own?.delete()
        own = null
        uploads.deleteRecursively()
    }

    /** Runs turns on a thread of their own until nothing the agent will read is waiting. */
    private fun run(first: Queued) {
        turn = thread(isDaemon = true, name = "session $id") {
            var next: Queued? = first
            while (next != null && !halted) {
                try {
                    play(next)
                } catch (e: InterruptedException) {
                    emit("error", "message" to "Interrupted")
                }
                next = synchronized(this) {
                    commands.forEach(::runCommand)
                    commands.clear()
                    val waiting = queue.firstOrNull { REFUSE !in it.text }
                    if (waiting == null || ending || halted) {
                        turn = null
                        if (!ending && !halted) {
                            status("awaitingInput")
                            server.alert(this, "awaitingInput")
                        }
                        null
                    } else {
                        queue -= waiting
                        waiting
                    }
                }
            }
        }
    }

    private fun pause() = Thread.sleep(server.stepMs)

    /**
     * One turn. The reply is a tool run counting the message (`wc`), a markdown reply with a code
     * block, and a usage delta. Triggers in the text:
     * (A trigger's argument runs to the end of its line.)
     * - `fail: <why>`: an error event instead of a reply;
     * - `sleep:<n>`: a Bash `sleep n` run that keeps the session working n seconds;
     * - `ask: <question>? <a>, <b>`: an AskUserQuestion run with its question, waiting for the answer;
     * - `image` with an image attachment: a Read run of it and an image event;
     * - `peer: <text>`: a peer message at this turn's start;
     * - `remember: <note>`: a memory note in the reply, appended to MEMORY.md in the setup's folder;
     * - `compact`: a compaction during the turn.
     * In the "manual" permission mode each tool run asks first (Allow / Deny).
     * A queued message holding `refuse:` is never read, so it can only be taken back.
     */
    private fun play(message: Queued) {
        val text = message.text
        val start = emit("userMessage", "text" to text, "id" to message.id, "attachments" to JSONArray(message.attachments))
        status("running")
        pause()
        if (FAIL in text) {
            emit("error", "message" to argument(text, FAIL).ifEmpty { "The agent failed" })
            return
        }
        val reply = StringBuilder()
        Regex("sleep:\\s*(\\d+)").find(text)?.let { found ->
            val seconds = found.groupValues[1].toLong()
            tool("Bash", JSONObject().put("command", "sleep $seconds").put("description", "Wait $seconds s")) {
                Thread.sleep(seconds * 1000)
                "slept $seconds s"
            }?.let { reply.append("I waited $seconds seconds.\n\n") }
        }
        if (ASK in text) reply.append(ask(argument(text, ASK)))
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val counted = tool("Bash", JSONObject().put("command", "wc -w -c").put("description", "Count the words of the message")) {
            "${words.size} words, ${text.length} characters"
        }
        if (Regex("\\bimage\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)) {
            val picture = message.attachments.firstOrNull { it.substringAfterLast('.').lowercase() in IMAGES }
            if (picture == null) {
                reply.append("There is no image attached to look at.\n\n")
            } else {
                val seen = tool("Read", JSONObject().put("file_path", File(uploads, picture).path)) { "an image, ${File(uploads, picture).length()} bytes" }
                if (seen != null) {
                    emit("image", "ref" to picture)
                    reply.append("Here is the image you sent.\n\n")
                }
            }
        }
        if (PEER in text) {
            emit("peerMessage", "from" to "peer", "text" to argument(text, PEER), "turnStart" to start.getLong("seq"))
        }
        if (Regex("\\bcompact\\b").containsMatchIn(text)) {
            compact("auto")
            status("running")
        }
        if (REMEMBER in text) {
            val note = argument(text, REMEMBER)
            File(machine.folder, "MEMORY.md").appendText("- $note\n")
            reply.append("<cc-memory filenames=\"MEMORY.md\">$note</cc-memory>\n\n")
        }
        reply.append(if (counted != null) "You wrote **$counted**. Your words backwards:\n\n" else "I was not allowed to count your words.\n\n")
        reply.append("```text\n${words.reversed().joinToString(" ")}\n```\n")
        reply.toString().chunked(maxOf(1, reply.length / 3 + 1)).forEach { delta ->
            emit("assistantText", "delta" to delta)
            pause()
        }
        val tokens = (text.length + reply.length) / 4L + 100
        contextTokens = (contextTokens ?: 0L) + tokens
        server.usage += Usage(machine.id, backend.name, tokens, now())
        emit("usageDelta", "tokens" to tokens, "context" to contextTokens!!)
    }

    /** What follows [trigger] in [text], up to the end of its line. */
    private fun argument(text: String, trigger: String) = text.substringAfter(trigger).substringBefore('\n').trim()

    /** A tool run: asks first in the manual mode; null when the user denied it. */
    private fun tool(name: String, input: JSONObject, work: () -> String): String? {
        val toolId = server.nextId("t")
        emit("toolStart", "id" to toolId, "tool" to name, "input" to input)
        if (permissionMode == "manual") {
            val said = wait(toolId, "Allow $name: ${input.optString("command").ifEmpty { input.optString("file_path") }}?",
                null, listOf("Allow", "Deny"))
            if (said.firstOrNull() != "Allow") {
                emit("toolEnd", "id" to toolId, "output" to "Denied by the user")
                return null
            }
        }
        emit("toolUpdate", "id" to toolId, "output" to "running $name")
        pause()
        val output = try {
            work()
        } catch (e: InterruptedException) {
            emit("toolEnd", "id" to toolId, "output" to "Interrupted")
            throw e
        }
        emit("toolEnd", "id" to toolId, "output" to output)
        return output
    }

    /** `ask: Which colour? red, green`: an AskUserQuestion run; the reply part tells the answer. */
    private fun ask(spec: String): String {
        val prompt = if ('?' in spec) spec.substringBefore('?') + "?" else spec
        val options = spec.substringAfter('?', "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf("Yes", "No") }
        val toolId = server.nextId("t")
        val asked = JSONObject().put("question", prompt).put("header", "Question").put("multiSelect", false)
            .put("options", JSONArray(options.map { JSONObject().put("label", it) }))
        emit("toolStart", "id" to toolId, "tool" to "AskUserQuestion", "input" to JSONObject().put("questions", JSONArray(listOf(asked))))
        val said = wait(toolId, prompt, "Question", options)
        emit("toolEnd", "id" to toolId, "output" to "The user answered: ${said.joinToString(", ")}")
        return "You answered **${said.joinToString(", ")}**.\n\n"
    }

    /** Asks a question about the tool run [about] and waits, awaiting input, for its answer. */
    private fun wait(about: String, prompt: String, header: String?, options: List<String>): List<String> {
        synchronized(this) {
            question = server.nextId("q")
            emit("question", "id" to question!!, "prompt" to prompt, "about" to about, "multiSelect" to false,
                "options" to JSONArray(options.map { JSONObject().put("label", it) }), "header" to (header ?: ""))
            status("awaitingInput")
        }
        server.alert(this, "awaitingInput")
        val said = try {
            answers.take()
        } finally {
            synchronized(this) { question = null }
        }
        status("running")
        return said
    }

    companion object {
        const val MAX_IMAGE_EDGE = 2000
        const val FAIL = "fail:"
        const val ASK = "ask:"
        const val PEER = "peer:"
        const val REMEMBER = "remember:"
        const val REFUSE = "refuse:"
        val IMAGES = setOf("png", "jpg", "jpeg", "gif", "webp")
        val TRANSIENT = setOf("status", "usageDelta", "messageQueued", "messageDropped", "commandQueued", "settings")
        const val RESET_FRAME = "event: reset\ndata: {}\n\n"
    }
}
