package com.example.aiapp

import com.example.wgapplink.ServerSettings
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Default connect and read timeouts for a request to the server; calls that
// can take longer pass their own read timeout.
internal const val CONNECT_TIMEOUT_MS = 5_000
/**
 * Calls that pass no readTimeoutMs get this value.
 */
private const val READ_TIMEOUT_MS = 5_000

// Permission modes a session can be set to.
internal val PERMISSION_MODES = listOf("manual", "acceptEdits", "auto", "bypassPermissions", "plan")

// One round trip to the server. [jsonBody] is sent as application/json; a
// [streamBody] is written chunked with its own content type instead; with
// neither, no body is sent. A non-2xx status, a transport failure and an
// unreadable response all surface as [ApiException].
fun <T> requestFromServer(
    settings: ServerSettings,
    path: String,
    method: String = "GET",
    jsonBody: String? = null,
    streamBody: Pair<String, (OutputStream) -> Unit>? = null,
    readTimeoutMs: Int = READ_TIMEOUT_MS,
    readBody: (HttpURLConnection) -> T,
): T {
    // The path is appended to baseUrl verbatim, so any segment or query value that needs escaping
    // must already be encoded by the caller; openConnection does not connect yet.
    val connection = (URL(settings.baseUrl + path).openConnection() as HttpURLConnection)
    try {
        // Runs before any I/O, because the connection opens on the first body write or the first
        // responseCode read, and TLS settings cannot change after that.
        connection.applyPinnedTls()
        connection.requestMethod = method
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = readTimeoutMs
        connection.setRequestProperty("Authorization", "Bearer ${settings.token}")
        if (jsonBody != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Headers must all be set before this write, since opening the output stream commits
            // them; use closes the stream, which ends the body.
            connection.outputStream.use { it.write(jsonBody.encodeToByteArray()) }
        } else if (streamBody != null) {
            // The caller writes straight to the socket, so the body size
            // does not have to be known up front.
            connection.doOutput = true
            // Must be set before the stream is opened; 0 asks for the default chunk size.
            connection.setChunkedStreamingMode(0)
            connection.setRequestProperty("Content-Type", streamBody.first)
            // The stream is closed after the lambda returns, so the lambda must leave it open.
            connection.outputStream.use { streamBody.second(it) }
        }

        // For a request without a body, this is where the request is actually sent and the status
        // read; any transport failure surfaces here as an IOException.
        val code = connection.responseCode
        if (code !in 200..299) {
            // The error body is shown as-is when there is one; 401 gets its own
            // hint on how to recover, and an empty body gets a short fallback.
            val detail = connection.errorStream?.bufferedReader()?.readText()?.trim()
            val friendly = when {
                // A 401 always gets this hint, even if the server sent its own error body.
                connection.responseCode == 401 ->
                    "The server rejected this device's token. Re-enroll by scanning the server's QR " +
                        "(or rotate with --rotate-token and scan the new one)."
                detail.isNullOrEmpty() -> "Server returned HTTP ${connection.responseCode} for $path"
                else -> detail
            }
            // The status code is kept so callers can branch on it, not only on the message.
            throw ApiException(friendly, connection.responseCode)
        }
        return readBody(connection)
    } catch (error: ApiException) {
        throw error
    } catch (error: IOException) {
        // Transport-level failure: no usable HTTP response at all.
        throw ApiException(
            "Couldn't reach the server at ${settings.baseUrl} " +
                "(${error::class.simpleName}: ${error.message}) -- is ai-server running, and is " +
                "this device able to reach that address (WireGuard up)?",
            cause = error,
        )
    } catch (error: Exception) {
        // The server answered, but its response could not be read or parsed.
        throw ApiException("Reached ${settings.baseUrl}$path but couldn't read its response " +
            "(${error::class.simpleName}: ${error.message})", cause = error)
    } finally {
        // Runs on every path, so readBody must consume everything it needs before returning; a
        // stream or reader handed back would already be disconnected.
        connection.disconnect()
    }
}

/**
 * Reads the whole body into memory as UTF-8; a body that is not a JSON object throws
 * JSONException.
 */
private fun HttpURLConnection.jsonObject(): JSONObject =
    JSONObject(inputStream.bufferedReader().readText())

/**
 * The body must be a top-level JSON array of objects. One element that fails to parse fails the
 * whole list.
 */
private fun <T> HttpURLConnection.jsonObjects(parse: (JSONObject) -> T): List<T> =
    JSONArray(inputStream.bufferedReader().readText()).let { array ->
        List(array.length()) { index -> parse(array.getJSONObject(index)) }
    }

// Maps every object of an already parsed array.
private fun <T> JSONArray.mapObjects(parse: (JSONObject) -> T): List<T> =
    List(length()) { index -> parse(getJSONObject(index)) }

// A plain JSON array of strings, e.g. a provider's "models" list.
private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

// UTF-8 URL encoding for path segments and query values.
private fun String.urlEncoded() = URLEncoder.encode(this, Charsets.UTF_8.name())

// Optional string fields are null when absent or empty.
internal fun parseSession(session: JSONObject): SessionSummary = SessionSummary(
    id = session.getString("id"),
    setup = session.getString("setup"),
    keepsOwnTranscript = session.optBoolean("keepsOwnTranscript", false),
    setupName = session.getString("setupName"),
    provider = session.getString("provider"),
    title = session.getString("title"),
    model = session.optString("model").ifEmpty { null },
    permissionMode = session.optString("permissionMode").ifEmpty { null },
    imported = session.optBoolean("imported", false),
    notify = session.optBoolean("notify", true),
    cwd = session.optString("cwd").ifEmpty { null },
    // null when the server leaves the key out
    contextTokens = if (session.has("contextTokens")) session.getLong("contextTokens") else null,
    maxImageEdge = session.optInt("maxImageEdge", 0).takeIf { it > 0 },
    status = session.getString("status"),
    lastActivity = session.getDouble("lastActivity"),
)

/**
 * A required field missing from any element fails the whole list.
 */
fun fetchSessions(settings: ServerSettings): List<SessionSummary> =
    requestFromServer(settings, "/sessions") { it.jsonObjects(::parseSession) }

// GET /sessions/:id -- one session's current summary.
fun fetchSession(settings: ServerSettings, sessionId: String): SessionSummary =
    requestFromServer(settings, "/sessions/$sessionId") { it.jsonObject().let(::parseSession) }

// A missing "models" array reads as an empty list.
internal fun parseProvider(provider: JSONObject): Provider = Provider(
    name = provider.getString("name"),
    kind = provider.getString("kind"),
    models = provider.optJSONArray("models")?.strings() ?: emptyList(),
)

/**
 * providers is required; a setup without it throws JSONException.
 */
internal fun parseSetup(setup: JSONObject): Setup = Setup(
    id = setup.getString("id"),
    name = setup.getString("name"),
    // null when absent or empty
    address = setup.optString("address").ifEmpty { null },
    providers = setup.getJSONArray("providers").mapObjects(::parseProvider),
)

fun fetchSetups(settings: ServerSettings): List<Setup> =
    requestFromServer(settings, "/setups") { it.jsonObjects(::parseSetup) }

// Parses one importable-change payload; null when it is not valid JSON or
// lacks a required field.
internal fun parseImportableChange(payload: String): ImportableChange? = try {
    // getString on a missing field throws JSONException too, so an absent session or state also
    // yields null.
    val json = JSONObject(payload)
    ImportableChange(
        session = json.getString("session"),
        state = json.getString("state"),
        operation = json.optString("operation").ifEmpty { null },
        message = json.optString("message").ifEmpty { null },
    )
} catch (e: JSONException) {
    // Only JSONException is caught; other exceptions propagate.
    null
}

// GET /setups/:setup/importable, with a longer read timeout than the default.
fun fetchImportable(settings: ServerSettings, setup: String): List<Importable> =
    requestFromServer(settings, "/setups/$setup/importable", readTimeoutMs = 60_000) { response ->
        response.jsonObjects { session ->
            Importable(
                session.getString("id"),
                session.optString("cwd"),
                session.optString("title"),
                session.optDouble("modified", 0.0),
                session.optInt("lines", 0),
                session.optLong("bytes", 0L),
                // null when absent, JSON null or not positive
                if (session.isNull("contextTokens")) null else session.optLong("contextTokens").takeIf { it > 0L },
                session.optBoolean("named", false),
                session.optString("inUse", "unknown"),
                session.optString("pending").ifEmpty { null },
                session.optString("error").ifEmpty { null },
            )
        }
    }

// SSH binding body; optional fields are written only when set.
private fun SshDetails.toJson() = JSONObject().apply {
    put("address", address)
    // port is written as an Int.
    port?.let { put("port", it.toInt()) }
    if (!identityFile.isNullOrBlank()) put("identityFile", identityFile)
    if (!attachmentsDir.isNullOrBlank()) put("attachmentsDir", attachmentsDir)
}

// Probe the providers a setup offers, over SSH when [ssh] is given.
fun probeSetup(settings: ServerSettings, ssh: SshDetails?): List<Provider> {
    // With no ssh, the body is "{}", which is still sent as JSON.
    val body = JSONObject().apply { ssh?.let { put("ssh", it.toJson()) } }
    return requestFromServer(
        settings,
        "/setups/probe",
        method = "POST",
        jsonBody = body.toString(),
        readTimeoutMs = 40_000,
    ) { it.jsonObjects(::parseProvider) }
}

// POST /setups -- add one setup.
fun addSetup(settings: ServerSettings, name: String, ssh: SshDetails?): Setup {
    // name is always written; ssh only when given.
    val body = JSONObject().put("name", name).apply { ssh?.let { put("ssh", it.toJson()) } }
    return requestFromServer(
        settings,
        "/setups",
        method = "POST",
        jsonBody = body.toString(),
        readTimeoutMs = 40_000,
    ) { it.jsonObject().let(::parseSetup) }
}

// PUT /setups/:id -- a new name, a fresh discovery run, or both. Returns the
// updated setup.
fun updateSetup(
    settings: ServerSettings,
    id: String,
    name: String? = null,
    rediscover: Boolean = false,
): Setup {
    // The id is URL-encoded here, unlike the session ids in the session endpoints.
    val path = "/setups/" + id.urlEncoded()
    val body = JSONObject().apply {
        name?.let { put("name", it) }
        // rediscover is only written when true. With name null and rediscover false, the body is
        // "{}".
        if (rediscover) put("rediscover", true)
    }
    return requestFromServer(
        settings, path, method = "PUT", jsonBody = body.toString(), readTimeoutMs = 40_000,
    ) { it.jsonObject().let(::parseSetup) }
}

// DELETE /setups/:id
fun deleteSetup(settings: ServerSettings, id: String) {
    // The response body is not read; only a 2xx status counts as success.
    requestFromServer(settings, "/setups/" + id.urlEncoded(), method = "DELETE") { }
}

// POST /sessions -- spawns a session and returns its summary. Blank optional
// fields are left out of the body.
fun spawnSession(
    settings: ServerSettings,
    setup: String,
    provider: String,
    title: String,
    model: String? = null,
    cwd: String? = null,
    permissionMode: String? = null,
    params: Map<String, String> = emptyMap(),
    importFrom: String? = null,
): SessionSummary {
    val body = JSONObject()
        .put("setup", setup)
        .put("provider", provider)
        .put("title", title)
    // Null, empty and whitespace-only values are all left out of the body.
    if (!model.isNullOrBlank()) body.put("model", model)
    if (!cwd.isNullOrBlank()) body.put("cwd", cwd)
    if (!permissionMode.isNullOrBlank()) body.put("permissionMode", permissionMode)
    if (!importFrom.isNullOrBlank()) body.put("import", importFrom)
    // passed through to the server as given
    if (params.isNotEmpty()) body.put("params", JSONObject(params.toMap()))
    return requestFromServer(settings, "/sessions", method = "POST", jsonBody = body.toString(), readTimeoutMs = 30_000) {
        parseSession(it.jsonObject())
    }
}

// POST /sessions/:id/message. attachmentIds are ids returned by
// uploadAttachment.
fun sendMessage(
    settings: ServerSettings,
    sessionId: String,
    text: String,
    attachmentIds: List<String> = emptyList(),
) {
    // attachmentIds is always sent, as [] when there are none.
    requestFromServer(
        settings,
        "/sessions/$sessionId/message",
        method = "POST",
        jsonBody = JSONObject()
            .put("text", text)
            .put("attachmentIds", JSONArray(attachmentIds))
            .toString(),
    ) { }
}

// POST /sessions/:id/unqueue -- withdraw a queued message.
fun unqueueMessage(settings: ServerSettings, sessionId: String, messageId: String) {
    requestFromServer(
        settings,
        "/sessions/$sessionId/unqueue",
        method = "POST",
        jsonBody = JSONObject().put("messageId", messageId).toString(),
    ) { }
}

// POST /sessions/:id/cwd -- change the session's working directory.
fun setSessionCwd(settings: ServerSettings, sessionId: String, cwd: String) {
    requestFromServer(
        settings, "/sessions/$sessionId/cwd", method = "POST",
        jsonBody = JSONObject().put("cwd", cwd).toString(), readTimeoutMs = 30_000,
    ) { }
}

// One multipart POST /sessions/:id/attachments, streamed straight from
// [write] onto the socket. Returns the server-assigned attachment id that
// [sendMessage] takes in attachmentIds.
fun uploadAttachment(
    settings: ServerSettings,
    sessionId: String,
    mime: String,
    name: String,
    write: (OutputStream) -> Unit,
): String {
    // The boundary must not appear inside the file bytes.
    val boundary = "----aiapp-${System.currentTimeMillis()}"
    // Quotes and line breaks in the file name would break the part header,
    // so they are replaced. A name of a"b.png becomes filename="a_b.png".
    val header = (
        "--$boundary\r\n" +
        "Content-Disposition: form-data; name=\"file\"; filename=\"${name.replace(Regex("[\"\r\n]"), "_")}\"\r\n" +
        "Content-Type: $mime\r\n" +
        "\r\n"
    ).encodeToByteArray()
    // The leading CRLF ends the file data before the closing delimiter, so the bytes from write
    // are not followed by extra content.
    val trailer = "\r\n--$boundary--\r\n".encodeToByteArray()

    return requestFromServer(
        settings,
        path = "/sessions/$sessionId/attachments",
        method = "POST",
        streamBody = "multipart/form-data; boundary=$boundary" to { out ->
            out.write(header)
            // write must not close out: the trailer is written after it, and requestFromServer
            // closes the stream itself.
            write(out)
            out.write(trailer)
        },
        // 10 minutes for large uploads
        readTimeoutMs = 600_000,
    ) { it.jsonObject().getString("id") }
}

// List one directory of a setup.
fun fetchDir(settings: ServerSettings, setup: String, path: String): Listing =
    requestFromServer(
        settings,
        path = "/setups/" + setup.urlEncoded() + "/dir?path=" + path.urlEncoded(),
        readTimeoutMs = 30_000,
    ) { response ->
        val dir = response.jsonObject()
        // size and modified read as 0 when absent.
        Listing(
            path = dir.getString("path"),
            entries = dir.getJSONArray("entries").mapObjects { entry ->
                DirEntry(
                    name = entry.getString("name"),
                    kind = entry.getString("kind"),
                    size = entry.optLong("size"),
                    modified = entry.optLong("modified"),
                    link = entry.optBoolean("link", false),
                )
            },
        )
    }

// Read one file. Text, binary and too-big files come back as distinct
// [FileContent] kinds; any other kind is an error.
fun fetchFile(settings: ServerSettings, setup: String, path: String): FileContent =
    requestFromServer(
        settings,
        path = "/setups/" + setup.urlEncoded() + "/file?path=" + path.urlEncoded(),
        readTimeoutMs = 60_000,
    ) { response ->
        val dto = response.jsonObject()
        // sha256 and content are required only for the "text" kind.
        val filePath = dto.getString("path")
        // size and modified read as 0 when absent, for every kind.
        val size = dto.optLong("size")
        val modified = dto.optLong("modified")
        // Any unknown kind throws ApiException, and that exception is passed through unwrapped.
        when (val kind = dto.getString("kind")) {
            "text" -> FileContent.Text(
                path = filePath,
                size = size,
                modified = modified,
                sha256 = dto.getString("sha256"),
                content = dto.getString("content"),
            )
            "binary" -> FileContent.Binary(
                path = filePath, size = size, modified = modified,
            )
            "tooBig" -> FileContent.TooBig(
                path = filePath, size = size, modified = modified,
            )
            else -> throw ApiException("The server described this file as \"$kind\", which this app does not know how to show.")
        }
    }

// Write one file, sending [ifSha256] along with the new content.
fun writeFile(
    settings: ServerSettings,
    setup: String,
    path: String,
    content: String,
    ifSha256: String,
): Written =
    requestFromServer(
        settings,
        path = "/setups/" + setup.urlEncoded() + "/file",
        method = "PUT",
        jsonBody = JSONObject()
            .put("path", path)
            .put("content", content)
            .put("ifSha256", ifSha256)
            .toString(),
        readTimeoutMs = 60_000,
    ) { response ->
        val dto = response.jsonObject()
        // sha256 is required, while size and modified fall back to 0.
        Written(
            size = dto.optLong("size"),
            modified = dto.optLong("modified"),
            sha256 = dto.getString("sha256"),
        )
    }

// Create a file at [path].
fun createFile(settings: ServerSettings, setup: String, path: String) {
    // This POST to /file creates the file; the PUT to the same path writes one.
    requestFromServer(
        settings,
        "/setups/" + setup.urlEncoded() + "/file",
        method = "POST",
        jsonBody = JSONObject().put("path", path).toString(),
        readTimeoutMs = 30_000,
    ) { }
}

// Create a directory at [path].
fun createDir(settings: ServerSettings, setup: String, path: String) {
    // Same shape as createFile, but posted to /dir.
    requestFromServer(
        settings,
        "/setups/" + setup.urlEncoded() + "/dir",
        method = "POST",
        jsonBody = JSONObject().put("path", path).toString(),
        readTimeoutMs = 30_000,
    ) { }
}

// GET /sessions/:id/files/:name -- the file's raw bytes. [name] is appended
// as given.
fun fetchSessionFile(settings: ServerSettings, sessionId: String, name: String): ByteArray =
    requestFromServer(
        settings,
        path = "/sessions/$sessionId/files/$name",
        readTimeoutMs = 30_000,
    ) { it.inputStream.readBytes() }

// GET /usage -- one usage snapshot per provider.
fun fetchUsage(settings: ServerSettings): List<UsageSnapshot> =
    requestFromServer(settings, "/usage", readTimeoutMs = 30_000) { response ->
        response.jsonObjects { snapshot ->
            UsageSnapshot(
                provider = snapshot.getString("provider"),
                setup = snapshot.optString("setup"),
                setupName = snapshot.optString("setupName"),
                // a missing state reads as "failed"
                state = snapshot.optString("state").ifEmpty { "failed" },
                detail = snapshot.optString("detail").ifEmpty { null },
                windows = snapshot.getJSONArray("windows").mapObjects { window ->
                    UsageWindow(
                        // a missing kind reads as "unknown"
                        kind = window.optString("kind").ifEmpty { "unknown" },
                        label = window.getString("label"),
                        percent = window.getDouble("percent"),
                        resetsAt = window.optString("resetsAt").ifEmpty { null },
                        active = window.getBoolean("active"),
                    )
                },
            )
        }
    }

// answer a question
fun answerQuestion(settings: ServerSettings, sessionId: String, questionId: String, answers: List<String>) {
    requestFromServer(
        settings,
        path = "/sessions/$sessionId/answer",
        method = "POST",
        jsonBody = JSONObject()
            .put("questionId", questionId)
            .put("answers", JSONArray(answers))
            .toString(),
    ) { }
}

/**
 * POST without a body, so no Content-Type is set.
 */
fun interruptSession(settings: ServerSettings, sessionId: String) {
    requestFromServer(settings, "/sessions/$sessionId/interrupt", method = "POST") { }
}

/**
 * POST without a body, so no Content-Type is set.
 */
fun stopSession(settings: ServerSettings, sessionId: String) {
    requestFromServer(settings, "/sessions/$sessionId/stop", method = "POST") { }
}

// POST /sessions/:id/start
fun startSession(settings: ServerSettings, sessionId: String) {
    requestFromServer(settings, "/sessions/$sessionId/start", method = "POST") { }
}

// POST /setups/:setup/importable/delete -- delete the given importable
// sessions in one request.
fun deleteImportable(settings: ServerSettings, setup: String, sessionIds: List<String>) {
    // The setup id goes into the path unencoded, and the ids are sent as a JSON array.
    requestFromServer(
        settings,
        path = "/setups/$setup/importable/delete",
        method = "POST",
        jsonBody = JSONObject().put("sessions", JSONArray(sessionIds)).toString(),
    ) { }
}

// POST /setups/:setup/importable/import. permissionMode and model are sent
// only when given.
fun startImport(
    settings: ServerSettings,
    setup: String,
    sessionIds: List<String>,
    provider: String,
    permissionMode: String? = null,
    model: String? = null,
) {
    val body = JSONObject().apply {
        put("sessions", JSONArray(sessionIds))
        put("provider", provider)
        // Only null is skipped here, so an empty string is still sent; spawnSession leaves out
        // blank values as well.
        if (permissionMode != null) put("permissionMode", permissionMode)
        if (model != null) put("model", model)
    }
    requestFromServer(
        settings,
        path = "/setups/$setup/importable/import",
        method = "POST",
        jsonBody = body.toString(),
    ) { }
}

// One page of transcript events, each as its raw JSON paired with the parsed
// event. before/after page by sequence number; coalesce asks the server for
// the coalesced form.
fun fetchTranscript(
    settings: ServerSettings,
    sessionId: String,
    before: Long? = null,
    limit: Int = 80,
    coalesce: Boolean = false,
    after: Long? = null,
): List<Pair<String, SeqEvent>> {
    // limit is always sent. With before=100, coalesce=true and after=null, the query is
    // "?limit=80&before=100&coalesce=true".
    val query = buildString {
        append("?limit=")
        append(limit)
        if (before != null) {
            append("&before=")
            append(before)
        }
        if (coalesce) append("&coalesce=true")
        if (after != null) {
            append("&after=")
            append(after)
        }
    }
    // This uses the default read timeout, unlike most other reads.
    return requestFromServer(settings, "/sessions/$sessionId/transcript$query") { response ->
        val page = JSONArray(response.inputStream.bufferedReader().readText())
        List(page.length()) { index ->
            val raw = page.getJSONObject(index).toString()
            // If parseSeqEvent throws on one element, the whole page fails as an ApiException.
            raw to parseSeqEvent(raw)
        }
    }
}

// POST /sessions/:id/title -- rename a session.
fun renameSession(settings: ServerSettings, sessionId: String, title: String) {
    requestFromServer(
        settings,
        path = "/sessions/$sessionId/title",
        method = "POST",
        jsonBody = JSONObject().put("title", title).toString(),
    ) { }
}

// POST /sessions/:id/model -- set the session's model.
fun setSessionModel(settings: ServerSettings, sessionId: String, model: String) {
    requestFromServer(
        settings,
        path = "/sessions/$sessionId/model",
        method = "POST",
        jsonBody = JSONObject().put("model", model).toString(),
    ) { }
}

// POST /sessions/:id/permission-mode -- set the session's permission mode.
fun setSessionPermissionMode(settings: ServerSettings, sessionId: String, mode: String) {
    requestFromServer(
        settings,
        path = "/sessions/$sessionId/permission-mode",
        method = "POST",
        jsonBody = JSONObject().put("mode", mode).toString(),
    ) { }
}

// POST /sessions/:id/notify -- turn the session's notifications on or off.
fun setSessionNotify(settings: ServerSettings, sessionId: String, notify: Boolean) {
    requestFromServer(
        settings,
        path = "/sessions/$sessionId/notify",
        method = "POST",
        jsonBody = JSONObject().put("notify", notify).toString(),
    ) { }
}

// POST /sessions/:id/command -- run a command string on the session.
fun runCommand(settings: ServerSettings, sessionId: String, text: String) {
    requestFromServer(
        settings,
        path = "/sessions/$sessionId/command",
        method = "POST",
        jsonBody = JSONObject().put("text", text).toString(),
    ) { }
}

// POST /sessions/:id/compact, without a body.
fun compactSession(settings: ServerSettings, sessionId: String) {
    requestFromServer(settings, path = "/sessions/$sessionId/compact", method = "POST") { }
}

// DELETE /sessions/:id
fun deleteSession(settings: ServerSettings, sessionId: String, deleteForeign: Boolean = false) {
    // The flag is sent only when true, never as false.
    val query = if (deleteForeign) "?deleteForeign=true" else ""
    requestFromServer(settings, path = "/sessions/$sessionId$query", method = "DELETE") { }
}

// "total" and "error" are optional; a missing key reads as null.
internal fun parseDownload(o: JSONObject): Download =
    Download(
        key = o.getString("key"),
        run = o.getLong("run"),
        repo = o.getString("repo"),
        file = o.getString("file"),
        state = o.getString("state"),
        done = o.getLong("done"),
        total = if (o.has("total")) o.getLong("total") else null,
        error = if (o.has("error")) o.getString("error") else null,
    )

// Local models plus the current downloads, in one request.
fun fetchModels(settings: ServerSettings): Models =
    requestFromServer(settings, "/models") { response ->
        val o = JSONObject(response.inputStream.bufferedReader().readText())
        // local and downloads are both required arrays, even when empty.
        Models(
            local = o.getJSONArray("local").mapObjects { m ->
                LocalModel(
                    key = m.getString("key"),
                    repo = m.getString("repo"),
                    file = m.getString("file"),
                    bytes = m.getLong("bytes"),
                )
            },
            downloads = o.getJSONArray("downloads").mapObjects(::parseDownload),
        )
    }

// Repos matching a query
fun searchModels(settings: ServerSettings, query: String): List<RemoteRepo> =
    requestFromServer(settings, "/models/search?q=${query.urlEncoded()}") { response ->
        response.jsonObjects { r ->
            RemoteRepo(
                id = r.getString("id"),
                downloads = r.getLong("downloads"),
                likes = r.getLong("likes"),
            )
        }
    }

// Files of one repo.
fun fetchRepoFiles(settings: ServerSettings, repo: String): List<RemoteFile> =
    requestFromServer(settings, "/models/files?repo=${repo.urlEncoded()}") { response ->
        response.jsonObjects { f ->
            RemoteFile(
                path = f.getString("path"),
                bytes = f.getLong("bytes"),
                have = f.getBoolean("have"),
            )
        }
    }

// Start a download and return its state.
fun startDownload(settings: ServerSettings, repo: String, file: String): Download =
    requestFromServer(
        settings,
        path = "/models/download",
        method = "POST",
        jsonBody = JSONObject().put("repo", repo).put("file", file).toString(),
    ) { response -> parseDownload(JSONObject(response.inputStream.bufferedReader().readText())) }

// Cancel a download by key.
fun cancelDownload(settings: ServerSettings, key: String) {
    // The key is the one reported in a Download.
    requestFromServer(
        settings,
        path = "/models/cancel",
        method = "POST",
        jsonBody = JSONObject().put("key", key).toString(),
    ) { }
}

// Delete a model by key.
fun deleteModel(settings: ServerSettings, key: String) {
    // The key is the one reported in a LocalModel.
    requestFromServer(
        settings,
        path = "/models/delete",
        method = "POST",
        jsonBody = JSONObject().put("key", key).toString(),
    ) { }
}
