// The plain stand-in of ai-server for runs and tests: local models are the files of a folder, and
// another folder stands for the remote repositories they are downloaded (copied) from.
package stubs.aiserver

import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local models: each file under [local], keyed by its path there ("owner/repo/file" for a
 * downloaded one). Remote repositories: the owner/name folders of [remote], each with an optional
 * repo.json of `{"downloads": n, "likes": n}`. A download copies a file over in steps; an empty
 * remote file fails to download.
 */
class ModelStore(private val server: AiServer, private val local: File?, private val remote: File?) {

    /** One download; [state] is running, failed or cancelled (a finished one leaves the list). */
    inner class Download(val key: String, val run: Long, val repo: String, val file: String, val total: Long) {
        @Volatile var state = "running"
        @Volatile var done = 0L
        @Volatile var error: String? = null

        fun toJson(): JSONObject = JSONObject().put("key", key).put("run", run).put("repo", repo).put("file", file)
            .put("state", state).put("done", done).put("total", total).also { json -> error?.let { json.put("error", it) } }
    }

    val downloads = java.util.concurrent.CopyOnWriteArrayList<Download>()
    private val fetched = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private var runs = 0L

    private fun localFiles(): List<File> =
        local?.walkTopDown()?.filter { it.isFile && !it.name.startsWith(".") && !it.name.endsWith(PART) }?.toList().orEmpty()

    private fun keyOf(file: File) = file.relativeTo(local!!).invariantSeparatorsPath

    fun keys(): List<String> = localFiles().map(::keyOf).sorted()

    fun toJson(): JSONObject = JSONObject()
        .put("local", JSONArray(localFiles().sortedBy(::keyOf).map { file ->
            val key = keyOf(file)
            val parts = key.split('/')
            val repo = if (parts.size >= 3) parts[0] + "/" + parts[1] else ""
            JSONObject().put("key", key).put("repo", repo).put("file", if (repo.isEmpty()) key else key.removePrefix("$repo/"))
                .put("bytes", file.length())
        }))
        .put("downloads", JSONArray(downloads.map { it.toJson() }))

    private fun repos(): List<String> = remote?.listFiles().orEmpty().filter { it.isDirectory }
        .flatMap { owner -> owner.listFiles().orEmpty().filter { it.isDirectory }.map { "${owner.name}/${it.name}" } }

    private fun repoDir(repo: String): File {
        val dir = File(remote ?: fail(404, "This server has no repositories"), repo)
        if (repo !in repos()) fail(404, "No repository $repo")
        return dir
    }

    private fun meta(repo: String): JSONObject =
        File(repoDir(repo), META).takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()

    fun search(query: String): JSONArray = JSONArray(repos()
        .filter { it.contains(query.trim(), ignoreCase = true) }
        .map { repo ->
            val meta = meta(repo)
            JSONObject().put("id", repo).put("downloads", meta.optLong("downloads") + (fetched[repo] ?: 0L))
                .put("likes", meta.optLong("likes"))
        }
        .sortedByDescending { it.getLong("downloads") })

    fun files(repo: String): JSONArray {
        val dir = repoDir(repo)
        return JSONArray(dir.walkTopDown().filter { it.isFile && it.name != META }.sortedBy { it.path }.map { file ->
            val path = file.relativeTo(dir).invariantSeparatorsPath
            val here = local?.let { File(it, "$repo/$path") }
            JSONObject().put("path", path).put("bytes", file.length())
                .put("have", here != null && here.isFile && here.length() == file.length())
        }.toList())
    }

    fun download(repo: String, path: String): JSONObject {
        val source = File(repoDir(repo), path)
        if (path.contains("..") || !source.isFile || source.name == META) fail(404, "$repo has no file $path")
        val models = local ?: fail(500, "This server has no models folder")
        val key = "$repo/$path"
        if (downloads.any { it.key == key && it.state == "running" }) fail(409, "$key is already downloading")
        val target = File(models, key)
        if (target.isFile && target.length() == source.length()) fail(409, "$key is already here")
        downloads.removeAll { it.key == key }
        val download = Download(key, synchronized(this) { ++runs }, repo, path, source.length())
        downloads += download
        thread(isDaemon = true, name = "download $key") { copy(download, source, target) }
        return download.toJson()
    }

    /** Copies in ten steps, one each [AiServer.stepMs]; a cancel stops it and drops the part. */
    private fun copy(download: Download, source: File, target: File) {
        val part = File(target.path + PART)
        try {
            if (download.total == 0L) {
                Thread.sleep(server.stepMs)
                throw IOException("The repository sent no data for ${download.file}")
            }
            target.parentFile.mkdirs()
            val step = maxOf(1L, (download.total + 9) / 10).toInt()
            source.inputStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(step)
                    while (download.state == "running") {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        download.done += read
                        Thread.sleep(server.stepMs)
                    }
                }
            }
            if (download.state == "running") {
                part.renameTo(target)
                fetched.merge(download.repo, 1L, Long::plus)
                downloads -= download
            } else {
                part.delete()
            }
        } catch (e: IOException) {
            part.delete()
            download.error = e.message
            download.state = "failed"
        } catch (e: InterruptedException) {
            part.delete()
        }
    }

    fun cancel(key: String) {
        val download = downloads.firstOrNull { it.key == key && it.state == "running" } ?: fail(404, "No download $key is running")
        download.state = "cancelled"
        downloads -= download
    }

    fun delete(key: String) {
        val models = local ?: fail(404, "No model $key")
        val file = File(models, key).canonicalFile
        if (!file.path.startsWith(models.canonicalPath + File.separator) || !file.isFile) fail(404, "No model $key")
        file.delete()
    }

    internal fun halt() = downloads.forEach { if (it.state == "running") it.state = "cancelled" }

    companion object {
        const val META = "repo.json"
        const val PART = ".part"
    }
}
