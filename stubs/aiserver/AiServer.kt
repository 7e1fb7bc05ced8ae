// The plain stand-in of ai-server for runs and tests: the JSON and event-stream API the app
// calls, served from memory and this machine's files on 127.0.0.1, over plain HTTP.
package stubs.aiserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/** A refusal the stand-in answers with [status] and [message] as the plain-text body. */
class Refused(val status: Int, message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw Refused(status, message)

internal fun now() = System.currentTimeMillis() / 1000.0

/** One request the stand-in received: the method, the path with its query, and a JSON body as text. */
data class Call(val method: String, val path: String, val body: String)

/** Frames handed to every open event stream of one kind. */
class Feed {
    private val subscribers = CopyOnWriteArrayList<LinkedBlockingQueue<String>>()

    fun send(frame: String) = subscribers.forEach { it.put(frame) }

    fun subscribe() = LinkedBlockingQueue<String>().also { subscribers += it }

    fun unsubscribe(queue: LinkedBlockingQueue<String>) {
        subscribers -= queue
    }

    val open: Int get() = subscribers.size
}

internal fun dataFrame(json: JSONObject) = "data: $json\n\n"

/**
 * The stand-in. [folders] are the setups' name to folder pairs of this machine; [modelsDir] holds the local
 * models and [reposDir] stands for the remote repositories (owner/name folders). [stepMs] paces
 * the sessions' turns and the downloads.
 */
class AiServer(
    folders: List<Pair<String, File>> = emptyList(),
    modelsDir: File? = null,
    reposDir: File? = null,
    val token: String = newToken(),
    private val requestedPort: Int = 0,
) {
    @Volatile var stepMs = 150L
    val work: File = Files.createTempDirectory("aiserver").toFile()
    val setups = CopyOnWriteArrayList<Machine>()
    val sessions = CopyOnWriteArrayList<Agent>()
    val calls = CopyOnWriteArrayList<Call>()
    val models = ModelStore(this, modelsDir, reposDir)
    internal val notifications = Feed()
    internal val usage = CopyOnWriteArrayList<Usage>()
    private val refusals = ConcurrentHashMap<String, Pair<Int, String>>()
    private val holds = ConcurrentHashMap<String, Long>()
    private var counter = 0
    private lateinit var http: HttpServer
    private lateinit var pool: ExecutorService
    @Volatile private var running = false

    init {
        folders.forEach { (name, folder) -> setups += Machine(this, slug(name), name, folder.canonicalFile, null) }
    }

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val enrollLink: String get() = "aiapp://enroll?host=127.0.0.1&port=$port&token=$token"

    fun start(): AiServer {
        pool = Executors.newCachedThreadPool { job -> Thread(job, "aiserver").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        http.executor = pool
        http.createContext("/") { exchange -> serve(exchange) }
        running = true
        http.start()
        return this
    }

    fun stop() {
        running = false
        sessions.forEach { it.halt() }
        models.halt()
        http.stop(0)
        pool.shutdownNow()
        work.deleteRecursively()
    }

    /** Makes every later [method] call on exactly [path] (no query) fail with [status] and [message]. */
    fun refuse(method: String, path: String, message: String, status: Int = 500) {
        refusals["$method $path"] = status to message
    }

    fun allow(method: String, path: String) {
        refusals.remove("$method $path")
    }

    /** Makes every later [method] call on exactly [uri] (path and query as sent) wait [ms] before it is answered, as a slow server does. */
    fun hold(method: String, uri: String, ms: Long) {
        holds["$method $uri"] = ms
    }

    fun session(id: String): Agent = sessions.firstOrNull { it.id == id } ?: fail(404, "No session $id")

    fun setup(id: String): Machine = setups.firstOrNull { it.id == id } ?: fail(404, "No setup $id")

    @Synchronized
    internal fun nextId(prefix: String) = prefix + (++counter)

    internal fun slug(name: String): String {
        val base = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "setup" }
        var id = if (base == "probe") "probe-1" else base
        var n = 1
        while (setups.any { it.id == id }) id = "$base-${++n}"
        return id
    }

    /** Tells the notification streams that [agent] wants attention ([kind] as the app reads it). */
    internal fun alert(agent: Agent, kind: String) {
        if (!agent.notify) return
        notifications.send(dataFrame(JSONObject()
            .put("sessionId", agent.id).put("title", agent.title).put("kind", kind).put("at", now())))
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val request = Request(exchange)
            calls += Call(request.method, exchange.requestURI.toString(), request.text)
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
                fail(401, "This token is not known here.")
            }
            refusals["${request.method} ${exchange.requestURI.path}"]?.let { (status, message) -> fail(status, message) }
            holds["${request.method} ${exchange.requestURI}"]?.let(Thread::sleep)
            route(request)
        } catch (refused: Refused) {
            reply(exchange, refused.status, refused.message ?: "refused")
        } catch (error: IOException) {
            // The client went away.
        } catch (error: Exception) {
            reply(exchange, 500, "${error::class.simpleName}: ${error.message}")
        } finally {
            exchange.close()
        }
    }

    private fun route(r: Request) {
        val s = r.segments
        val m = r.method
        when (s.getOrNull(0)) {
            "sessions" -> when {
                s.size == 1 && m == "GET" -> r.json(JSONArray(sessions.map { it.toJson() }))
                s.size == 1 && m == "POST" -> r.json(spawn(r.body()).toJson())
                s.size == 2 && m == "GET" -> r.json(session(s[1]).toJson())
                s.size == 2 && m == "DELETE" -> {
                    val agent = session(s[1])
                    agent.delete(r.query["deleteForeign"] == "true")
                    sessions -= agent
                    r.ok()
                }
                s.size == 3 && m == "GET" && s[2] == "events" ->
                    session(s[1]).let { stream(r, it.feed) { it.follow(r.long("after") ?: 0) } }
                s.size == 3 && m == "GET" && s[2] == "transcript" -> r.json(session(s[1]).page(
                    r.long("limit")?.toInt() ?: 80, r.long("before"), r.long("after"), r.query["coalesce"] == "true",
                ))
                s.size == 3 && m == "POST" && s[2] == "attachments" -> r.json(JSONObject().put("id", session(s[1]).upload(r)))
                s.size == 3 && m == "POST" -> { session(s[1]).control(s[2], r.body()); r.ok() }
                s.size == 4 && m == "GET" && s[2] == "files" -> r.bytes(session(s[1]).file(s[3]))
                else -> fail(404, "No such call: $m ${r.path}")
            }
            "notifications" -> stream(r, notifications)
            "usage" -> r.json(usageSnapshots())
            "setups" -> when {
                s.size == 1 && m == "GET" -> r.json(JSONArray(setups.map { it.toJson() }))
                s.size == 1 && m == "POST" -> r.json(addMachine(r.body()).toJson())
                s.size == 2 && m == "POST" && s[1] == "probe" ->
                    r.json(JSONArray(discover(r.body().optJSONObject("ssh")).map { it.toJson(this) }))
                s.size == 2 && m == "PUT" -> r.json(setup(s[1]).update(r.body()).toJson())
                s.size == 2 && m == "DELETE" -> {
                    val machine = setup(s[1])
                    val busy = sessions.count { it.machine == machine }
                    if (busy > 0) fail(409, "${machine.name} still has $busy session(s); delete them first.")
                    setups -= machine
                    r.ok()
                }
                s.size == 3 && s[2] == "dir" && m == "GET" -> r.json(setup(s[1]).listDir(r.query["path"] ?: "~"))
                s.size == 3 && s[2] == "dir" && m == "POST" -> { setup(s[1]).createDir(r.body().getString("path")); r.ok() }
                s.size == 3 && s[2] == "file" && m == "GET" -> r.json(setup(s[1]).readFile(r.query["path"] ?: ""))
                s.size == 3 && s[2] == "file" && m == "PUT" -> r.json(setup(s[1]).writeFile(r.body()))
                s.size == 3 && s[2] == "file" && m == "POST" -> { setup(s[1]).createFile(r.body().getString("path")); r.ok() }
                s.size == 3 && s[2] == "importable" && m == "GET" -> r.json(setup(s[1]).importables.list())
                s.size == 4 && s[2] == "importable" && s[3] == "events" ->
                    setup(s[1]).let { stream(r, it.importables.changes) }
                s.size == 4 && s[2] == "importable" && s[3] == "import" && m == "POST" -> {
                    setup(s[1]).importables.import(r.body()); r.ok()
                }
                s.size == 4 && s[2] == "importable" && s[3] == "delete" && m == "POST" -> {
                    setup(s[1]).importables.delete(r.body().getJSONArray("sessions").strings()); r.ok()
                }
                else -> fail(404, "No such call: $m ${r.path}")
            }
            "models" -> when {
                s.size == 1 && m == "GET" -> r.json(models.toJson())
                s.size == 2 && s[1] == "search" -> r.json(models.search(r.query["q"] ?: ""))
                s.size == 2 && s[1] == "files" -> r.json(models.files(r.query["repo"] ?: ""))
                s.size == 2 && s[1] == "download" && m == "POST" ->
                    r.body().let { r.json(models.download(it.getString("repo"), it.getString("file"))) }
                s.size == 2 && s[1] == "cancel" && m == "POST" -> { models.cancel(r.body().getString("key")); r.ok() }
                s.size == 2 && s[1] == "delete" && m == "POST" -> { models.delete(r.body().getString("key")); r.ok() }
                else -> fail(404, "No such call: $m ${r.path}")
            }
            else -> fail(404, "No such call: $m ${r.path}")
        }
    }

    /** POST /sessions: a new agent on a setup's provider, or one made from an importable transcript. */
    internal fun spawn(body: JSONObject): Agent {
        val machine = setup(body.getString("setup"))
        val backend = machine.backends.firstOrNull { it.name == body.getString("provider") }
            ?: fail(400, "${machine.name} has no provider ${body.getString("provider")}")
        val model = body.optString("model").ifEmpty { null }
        if (backend.kind == LLAMA && model == null) fail(400, "Pick a local model for llama")
        if (backend.kind == LLAMA && model !in models.keys()) fail(400, "No local model \"$model\" on this server")
        val cwd = body.optString("cwd").ifEmpty { null }
        if (cwd != null && !machine.resolve(cwd).isDirectory) fail(400, "There is no folder $cwd on ${machine.name}")
        val mode = body.optString("permissionMode").ifEmpty { null }
        if (mode != null && mode !in MODES) fail(400, "Unknown permission mode $mode")
        val params = body.optJSONObject("params")?.let { p -> p.keys().asSequence().associateWith { p.getString(it) } }
        val source = body.optString("import").ifEmpty { null }
        return if (source != null) {
            machine.importables.adopt(source, backend, mode, model)
        } else {
            val id = nextId("s")
            val own = if (backend.kind == CLAUDE) File(machine.folder, "$TRANSCRIPTS/$id.jsonl") else null
            Agent(this, id, machine, backend, body.optString("title").ifBlank { "Session $id" }, model, mode, cwd,
                params.orEmpty(), false, own).also { sessions += it; it.begin() }
        }
    }

    private fun addMachine(body: JSONObject): Machine {
        val name = body.optString("name").trim().ifEmpty { fail(400, "A setup needs a name") }
        if (setups.any { it.name == name }) fail(409, "There already is a setup called $name")
        val ssh = body.optJSONObject("ssh")
        val backends = discover(ssh)
        val folder = File(work, "setup-" + nextId("")).apply { mkdirs() }
        return Machine(this, slug(name), name, folder, ssh?.let(::addressOf), ssh).also {
            it.backends = backends
            setups += it
        }
    }

    /**
     * The providers an address offers, by this stand-in's own rule: a host that does not resolve
     * (any name under .invalid, say) can't be reached; a reachable one runs the CLI agent, and
     * this machine (a loopback address, or no address at all) runs llama as well.
     */
    internal fun discover(ssh: JSONObject?): List<Backend> {
        if (ssh == null) return listOf(Backend("claude", CLAUDE), Backend("llama", LLAMA))
        val address = addressOf(ssh)
        val host = ssh.getString("address").substringAfter('@').substringBeforeLast(':').trim('[', ']')
        val port = ssh.optInt("port", 22)
        if (host.isBlank()) fail(400, "The address is empty")
        if (port !in 1..65535) fail(400, "Port $port is out of range")
        val ip = try {
            if (host.endsWith(".invalid")) null else InetAddress.getByName(host)
        } catch (e: IOException) {
            null
        } ?: fail(502, "Couldn't reach $address: the name $host does not resolve")
        return if (ip.isLoopbackAddress) listOf(Backend("claude", CLAUDE), Backend("llama", LLAMA))
        else listOf(Backend("claude", CLAUDE))
    }

    private fun addressOf(ssh: JSONObject) =
        ssh.getString("address") + (if (ssh.has("port")) ":" + ssh.getInt("port") else "")

    /** One snapshot per setup for its CLI provider, with windows that follow the sessions' usage. */
    private fun usageSnapshots(): JSONArray {
        val time = now()
        return JSONArray(setups.flatMap { machine ->
            machine.backends.filter { it.kind == CLAUDE }.map { backend ->
                val mine = usage.filter { it.setup == machine.id && it.provider == backend.name }
                fun window(kind: String, label: String, seconds: Double, budget: Long): JSONObject {
                    val inside = mine.filter { it.at > time - seconds }
                    val used = inside.sumOf { it.tokens }
                    val window = JSONObject().put("kind", kind).put("label", label)
                        .put("percent", minOf(100.0, used * 100.0 / budget)).put("active", used > 0)
                    inside.minOfOrNull { it.at }?.let { start ->
                        window.put("resetsAt", java.time.Instant.ofEpochMilli(((start + seconds) * 1000).toLong())
                            .atOffset(java.time.ZoneOffset.UTC).toString())
                    }
                    return window
                }
                JSONObject().put("provider", backend.name).put("setup", machine.id).put("setupName", machine.name)
                    .put("state", "ok").put("windows", JSONArray(listOf(
                        window("session", "5-hour", 5 * 3600.0, SESSION_BUDGET),
                        window("weekly", "Week", 7 * 86400.0, WEEKLY_BUDGET),
                    )))
            }
        })
    }

    /** Serves an event stream: what [subscribe] queued first, then frames as they are sent. */
    private fun stream(r: Request, feed: Feed, subscribe: () -> LinkedBlockingQueue<String> = feed::subscribe) {
        val exchange = r.exchange
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        out.write(": open\n\n".toByteArray())
        out.flush()
        val queue = subscribe()
        try {
            while (running) {
                // The JDK's client blocks a disconnect until its reader gets a byte, so the
                // stream never stays quiet for long.
                val frame = queue.poll(KEEPALIVE_MS, TimeUnit.MILLISECONDS) ?: ": keepalive\n\n"
                out.write(frame.toByteArray())
                out.flush()
            }
        } catch (e: InterruptedException) {
            // The server stops.
        } finally {
            feed.unsubscribe(queue)
        }
    }

    /** One request: its parts read once. */
    inner class Request(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val segments = path.split('/').filter { it.isNotEmpty() }
        val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&')
            .filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw: ByteArray = exchange.requestBody.readBytes()
        val text: String = if (exchange.requestHeaders.getFirst("Content-Type") == "application/json") String(raw)
            else if (raw.isEmpty()) "" else "(${raw.size} bytes)"

        fun body(): JSONObject = if (raw.isEmpty()) JSONObject() else JSONObject(String(raw))

        fun long(name: String): Long? = query[name]?.let { it.toLongOrNull() ?: fail(400, "$name is not a number") }

        fun json(value: Any) = send(200, "application/json", value.toString().toByteArray())

        fun bytes(data: ByteArray) = send(200, "application/octet-stream", data)

        fun ok() = send(200, "application/json", "{}".toByteArray())

        private fun send(status: Int, type: String, data: ByteArray) {
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
            exchange.responseBody.write(data)
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, message: String) {
        try {
            val data = message.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(status, data.size.toLong())
            exchange.responseBody.write(data)
        } catch (e: IOException) {
            // Headers already went out, or the client went away.
        }
    }

    companion object {
        const val CLAUDE = "claude_cli"
        const val LLAMA = "llama"
        const val TRANSCRIPTS = "transcripts"
        val CLAUDE_MODELS = listOf("opus", "sonnet", "haiku")
        val MODES = listOf("manual", "acceptEdits", "auto", "bypassPermissions", "plan")
        const val SESSION_BUDGET = 200_000L
        const val WEEKLY_BUDGET = 2_000_000L
        const val KEEPALIVE_MS = 200L

        fun newToken(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
    }
}

internal class Usage(val setup: String, val provider: String, val tokens: Long, val at: Double)

internal fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

/**
 * Starts the stand-in: `port token modelsDir reposDir [name=folder ...]`; port 0 takes any free
 * one and a token of "-" makes a new one. Prints the enrollment link, then serves until killed.
 */
fun main(args: Array<String>) {
    if (args.size < 4) {
        System.err.println("usage: port token modelsDir reposDir [setupName=folder ...]")
        return
    }
    val folders = args.drop(4).map { pair -> pair.substringBefore('=') to File(pair.substringAfter('=')) }
    val server = AiServer(
        folders, File(args[2]), File(args[3]),
        token = args[1].takeIf { it != "-" } ?: AiServer.newToken(),
        requestedPort = args[0].toInt(),
    ).start()
    println(server.enrollLink)
    Thread.currentThread().join()
}
