// The plain stand-in of ai-server for runs and tests: the sessions a setup keeps as transcript
// files (transcripts/<id>.jsonl in its folder), offered for import, with their change stream.
package stubs.aiserver

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The transcript files of one setup that no session of this server owns. A file is one JSON
 * object a line: `{"type":"meta","title":…,"cwd":…}` lines name it, the others are events of the
 * app's Events.kt. A `<id>.lock` beside a file means something on the machine runs it.
 */
class Importables(private val server: AiServer, private val machine: Machine) {
    val changes = Feed()
    private val pending = ConcurrentHashMap<String, String>()
    private val errors = ConcurrentHashMap<String, String>()
    private val dir get() = File(machine.folder, AiServer.TRANSCRIPTS)

    private fun owned(): Set<File> = server.sessions.mapNotNull { it.own?.canonicalFile }.toSet()

    private fun fileOf(id: String): File {
        val file = File(dir, "$id.jsonl")
        if (id.contains('/') || !file.isFile || file.canonicalFile in owned()) fail(404, "No session $id to import on ${machine.name}")
        return file
    }

    private fun inUse(id: String) = File(dir, "$id.lock").exists()

    fun list(): JSONArray {
        val owned = owned()
        return JSONArray(dir.listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(".jsonl") && it.canonicalFile !in owned }
            .sortedByDescending { it.lastModified() }
            .map(::describe))
    }

    private fun describe(file: File): JSONObject {
        val id = file.name.removeSuffix(".jsonl")
        val lines = file.readLines().filter { it.isNotBlank() }
        var title: String? = null
        var cwd = ""
        var first: String? = null
        var context: Long? = null
        for (line in lines) {
            val json = try { JSONObject(line) } catch (e: JSONException) { continue }
            when (json.optString("type")) {
                "meta" -> {
                    json.optString("title").ifEmpty { null }?.let { title = it }
                    json.optString("cwd").ifEmpty { null }?.let { cwd = it }
                }
                "userMessage" -> if (first == null) first = json.optString("text")
                "usageDelta" -> if (json.has("context")) context = json.getLong("context")
            }
        }
        return JSONObject().put("id", id).put("cwd", cwd).put("title", title ?: first?.take(60) ?: id)
            .put("modified", file.lastModified() / 1000.0).put("lines", lines.size).put("bytes", file.length())
            .put("named", title != null).put("inUse", if (inUse(id)) "yes" else "no")
            .also { json ->
                context?.let { json.put("contextTokens", it) }
                pending[id]?.let { json.put("pending", it) }
                errors[id]?.let { json.put("error", it) }
            }
    }

    /** Makes a session of the transcript [id]; the session then owns the file and appends to it. */
    fun adopt(id: String, backend: Backend, mode: String?, model: String?): Agent {
        val file = fileOf(id)
        if (inUse(id)) fail(409, "Something on ${machine.name} is running $id")
        val lines = file.readLines().filter { it.isNotBlank() }.mapIndexed { index, line ->
            try {
                JSONObject(line).also { it.getString("type") }
            } catch (e: JSONException) {
                fail(422, "Line ${index + 1} of $id.jsonl is not an event")
            }
        }
        val meta = lines.filter { it.getString("type") == "meta" }
        val title = meta.lastOrNull { it.optString("title").isNotEmpty() }?.getString("title")
            ?: describe(file).getString("title")
        val cwd = meta.lastOrNull { it.optString("cwd").isNotEmpty() }?.getString("cwd")
        val agent = Agent(server, server.nextId("s"), machine, backend, title, model, mode, cwd, emptyMap(), true, file)
        lines.filter { it.getString("type") != "meta" }.forEach(agent::replay)
        server.sessions += agent
        return agent
    }

    /** POST importable/import: imports each in turn, reporting on the change stream. */
    fun import(body: JSONObject) {
        val backend = machine.backends.firstOrNull { it.name == body.getString("provider") }
            ?: fail(400, "${machine.name} has no provider ${body.getString("provider")}")
        val mode = body.optString("permissionMode").ifEmpty { null }
        val model = body.optString("model").ifEmpty { null }
        work(body.getJSONArray("sessions").strings(), "importing") { adopt(it, backend, mode, model) }
    }

    /** POST importable/delete: deletes each file in turn, unless something runs it. */
    fun delete(ids: List<String>) = work(ids, "deleting") { id ->
        val file = fileOf(id)
        if (inUse(id)) fail(409, "Something on ${machine.name} is running it")
        file.delete()
    }

    private fun work(ids: List<String>, operation: String, job: (String) -> Unit) {
        ids.forEach(::fileOf)
        ids.firstOrNull { pending.containsKey(it) }?.let { fail(409, "$it is already being worked on") }
        ids.forEach { id ->
            errors.remove(id)
            pending[id] = operation
            change(id, "started", operation, null)
        }
        thread(isDaemon = true, name = "importables ${machine.id}") {
            for (id in ids) {
                try {
                    Thread.sleep(server.stepMs * 2)
                    job(id)
                    pending.remove(id)
                    change(id, "finished", operation, null)
                } catch (refused: Refused) {
                    pending.remove(id)
                    errors[id] = refused.message ?: "Didn't work"
                    change(id, "failed", operation, refused.message)
                } catch (e: InterruptedException) {
                    return@thread
                }
            }
        }
    }

    private fun change(id: String, state: String, operation: String?, message: String?) {
        changes.send(dataFrame(JSONObject().put("session", id).put("state", state).also { json ->
            operation?.let { json.put("operation", it) }
            message?.let { json.put("message", it) }
        }))
    }
}
