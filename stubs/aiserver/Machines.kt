// The plain stand-in of ai-server for runs and tests: setups, each a folder of this machine, with
// their providers and the real files under that folder.
package stubs.aiserver

import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** A provider of a setup; llama lists the local model keys, the CLI agent its model names. */
data class Backend(val name: String, val kind: String) {
    fun toJson(server: AiServer): JSONObject = JSONObject().put("name", name).put("kind", kind).put("models",
        JSONArray(if (kind == AiServer.LLAMA) server.models.keys() else AiServer.CLAUDE_MODELS))
}

/** A setup: its [folder] is its home (`~`), and no path outside it is served. */
class Machine(
    private val server: AiServer,
    val id: String,
    @Volatile var name: String,
    val folder: File,
    val address: String?,
    private val ssh: JSONObject? = null,
) {
    @Volatile var backends: List<Backend> = server.discover(null)
    val importables = Importables(server, this)

    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name)
        .put("providers", JSONArray(backends.map { it.toJson(server) }))
        .also { json -> address?.let { json.put("address", it) } }

    /** PUT /setups/:id: a new name, a fresh discovery run, or both. */
    fun update(body: JSONObject): Machine {
        body.optString("name").trim().takeIf { it.isNotEmpty() }?.let { newName ->
            if (server.setups.any { it !== this && it.name == newName }) fail(409, "There already is a setup called $newName")
            name = newName
        }
        if (body.optBoolean("rediscover", false)) backends = server.discover(ssh)
        return this
    }

    /** `~`, `~/x`, a path under the folder, or a relative one; anything outside the folder is refused. */
    fun resolve(path: String): File {
        val p = path.trim()
        val file = when {
            p.isEmpty() || p == "~" -> folder
            p.startsWith("~/") -> File(folder, p.substring(2))
            p.startsWith("/") -> File(p)
            else -> File(folder, p)
        }.canonicalFile
        if (file != folder && !file.path.startsWith(folder.path + File.separator)) {
            fail(403, "$path is outside the folder of $name")
        }
        return file
    }

    fun listDir(path: String): JSONObject {
        val dir = resolve(path)
        if (!dir.exists()) fail(404, "There is no folder $path")
        if (!dir.isDirectory) fail(400, "$path is not a folder")
        val entries = dir.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name })).map { entry ->
            JSONObject().put("name", entry.name)
                .put("kind", if (entry.isDirectory) "directory" else if (entry.isFile) "file" else "other")
                .put("size", if (entry.isFile) entry.length() else 0L)
                .put("modified", entry.lastModified() / 1000)
                .put("link", java.nio.file.Files.isSymbolicLink(entry.toPath()))
        }
        return JSONObject().put("path", dir.path).put("entries", JSONArray(entries))
    }

    fun readFile(path: String): JSONObject {
        val file = resolve(path)
        if (!file.isFile) fail(404, "There is no file $path")
        val json = JSONObject().put("path", file.path).put("size", file.length()).put("modified", file.lastModified() / 1000)
        if (file.length() > TOO_BIG) return json.put("kind", "tooBig")
        val bytes = file.readBytes()
        val text = textOf(bytes) ?: return json.put("kind", "binary")
        return json.put("kind", "text").put("sha256", sha256(bytes)).put("content", text)
    }

    /** PUT /setups/:id/file: writes only over the version the client read ([ifSha256]). */
    fun writeFile(body: JSONObject): JSONObject {
        val path = body.getString("path")
        val file = resolve(path)
        val expected = body.optString("ifSha256")
        val current = if (file.isFile) sha256(file.readBytes()) else ""
        if (current != expected) {
            fail(409, if (current.isEmpty()) "$path is gone from the server" else "$path changed on the server since it was read")
        }
        val bytes = body.getString("content").toByteArray()
        file.writeBytes(bytes)
        return JSONObject().put("size", file.length()).put("modified", file.lastModified() / 1000).put("sha256", sha256(bytes))
    }

    fun createFile(path: String) {
        val file = resolve(path)
        if (file.exists()) fail(409, "$path already exists")
        if (file.parentFile?.isDirectory != true) fail(404, "There is no folder for $path")
        file.createNewFile()
    }

    fun createDir(path: String) {
        val dir = resolve(path)
        if (dir.exists()) fail(409, "$path already exists")
        if (!dir.mkdir()) fail(404, "There is no folder for $path")
    }

    companion object {
        const val TOO_BIG = 1_000_000L

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** The text of [bytes], or null when they hold a NUL or are not UTF-8. */
        fun textOf(bytes: ByteArray): String? {
            if (bytes.any { it == 0.toByte() }) return null
            return try {
                Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
            } catch (e: CharacterCodingException) {
                null
            }
        }
    }
}
