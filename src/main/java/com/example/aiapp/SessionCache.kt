/*
 * Keeps a session's transcript lines on disk as JSONL chunk files, each covering a half-open range
 * of sequence numbers given in its file name. Live lines go through append into a single open
 * chunk held by a buffered writer. When a sequence gap appears, or a later instance finds that
 * chunk on disk, it is renamed to its closed first-end name. Reads (tail, newest, page) walk only
 * the contiguous run of chunks ending at the newest one, scanning each file backwards, and every
 * public method runs under the object's lock and through guard.
 */
package com.example.aiapp

import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

class SessionCache(
    private val dir: File,
    private val warn: (String) -> Unit = { Log.w("ai-app", it) },
) {
    // The end is exclusive, one past the last line's sequence number, so chunks 10-20 and 20-35
    // join without a gap; open marks the chunk still being appended to.
    data class Chunk(val file: File, val first: Long, val end: Long, val open: Boolean) {
        val rows get() = file.name.endsWith(".rows.jsonl")
    }

    // Sequence number the open writer expects next; 0 together with a null writer means no chunk
    // is open in memory.
    private var openEnd = 0L
    private var openFile: File? = null
    private var writer: BufferedWriter? = null
    private var disabled = false

    @Synchronized
    fun tail(): CachedTail? = guard(null) {
        val last = suffix().lastOrNull() ?: return@guard null
        var found: CachedTail? = null
        // Only the final line of the newest chunk is read; eachLine has already rejected lines
        // without a sequence number, so the !! cannot fire on a line it passes on.
        eachLine(last) { line ->
            found = CachedTail(seqOf(line)!!, line)
            false
        }
        found
    }

    @Synchronized
    fun newest(limit: Int): List<String> = guard(emptyList()) {
        val parts = ArrayDeque<String>()
        for (chunk in suffix().asReversed()) {
            if (parts.size >= limit) break
            // Lines are prepended while scanning backwards, so the result stays oldest-first, and
            // the callback stops the scan once limit is reached.
            eachLine(chunk) { parts.addFirst(it); parts.size < limit }
        }
        parts.toList()
    }

    fun page(before: Long, limit: Int, rows: Boolean): List<String>? = synchronized(this) {
        guard(null) {
            val suffix = suffix()
            val last = suffix.lastOrNull() ?: return@guard null
            // For suffix chunks 10-20 and 20-35, before 36 or before 10 returns null, while before
            // 20 returns lines with sequence numbers below 20.
            if (before > last.end || before <= suffix.first().first) return@guard null

            val parts = ArrayDeque<String>()
            var groups = 0
            var delta = false
            var keep = true
            for (chunk in suffix.asReversed()) {
                if (!keep) break
                // Every line in such a chunk is at or past before, so it is skipped unscanned.
                if (chunk.first >= before) continue
                eachLine(chunk) { line ->
                    val seq = seqOf(line)!!
                    if (seq >= before) return@eachLine true
                    if (rows) {
                        // A run of consecutive delta lines counts as a single row.
                        val d = isDelta(line)
                        if (groups >= limit && !(d && delta)) {
                            keep = false
                        } else {
                            if (!(d && delta)) groups += 1
                            delta = d
                        }
                    } else if (parts.size >= limit) {
                        keep = false
                    }
                    if (keep) parts.addFirst(line)
                    keep
                }
            }
            parts.toList()
        }
    }

    @Synchronized
    fun coveredUpTo(before: Long): Long? = guard(null) {
        // Looks at every chunk, not just the suffix: with ends 20 and 35 and before 30 it returns
        // 20, and null when no chunk ends at or below before.
        chunks().map(Chunk::end).filter { it <= before }.maxOrNull()
    }

    fun storePage(lines: List<String>, first: Long, end: Long, rows: Boolean): Boolean = synchronized(this) {
        guard(false) {
            if (disabled || lines.isEmpty() || end <= first) return@guard false
            // Ranges are half-open, so a new page 20-30 beside a stored 10-20 is accepted, while
            // 15-25 is refused.
            val overlap = chunks().any { first < it.end && it.first < end }
            if (overlap) return@guard false
            dir.mkdirs()
            File(dir, "$first-$end.${if (rows) "rows" else "raw"}.jsonl")
                .writeText(lines.joinToString("\n", postfix = "\n"))
            true
        }
    }

    @Synchronized
    fun append(line: String, seq: Long) {
        guard(Unit) {
            if (disabled) return@guard
            // A null writer means seq falls inside the open chunk's range, so the line is dropped
            // rather than written twice.
            val out = writerFor(seq) ?: return@guard
            out.write(line); out.write("\n")
            openEnd = seq + 1
        }
    }

    @Synchronized
    fun flush(): Unit? = guard(Unit) { writer?.flush() }

    @Synchronized
    fun bytes(): Long = guard(0L) { sizeOf(dir) }

    @Synchronized
    fun touch() {
        guard(Unit) { if (dir.isDirectory) dir.setLastModified(System.currentTimeMillis()) }
    }

    @Synchronized
    fun purge(): Any = guard(Unit) {
        closeWriter()
        dir.deleteRecursively()
    }

    private fun chunks(): List<Chunk> {
        // Flushing first makes the open file's contents match what has been appended before the
        // directory is read.
        writer?.flush()
        return dir.listFiles().orEmpty().mapNotNull { file ->
            val match = CHUNK_NAME.matchEntire(file.name) ?: return@mapNotNull null
            val first = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            val open = match.groupValues[2] == "open"
            val end = if (open) openEndOf(file, first)
                      else match.groupValues[2].toLongOrNull()
            // Chunks whose end is not past first, such as an open file with no lines, are left
            // out.
            end?.takeIf { it > first }?.let { Chunk(file, first, it, open) }
        }.sortedBy(Chunk::first)
    }

    private fun openEndOf(file: File, first: Long): Long {
        // The in-memory end is used for the file this instance is writing; otherwise only the
        // file's last line is read, giving its sequence plus one, or first when it has none.
        if (openFile == file && openEnd > 0) return openEnd
        repairTail(file)
        var end = first
        eachLineBackwards(file) { _, line ->
            seqOf(line)?.let { end = it + 1 }
            false
        }
        return end
    }

    private fun suffix(): List<Chunk> {
        val all = chunks()
        val last = all.lastOrNull() ?: return emptyList()
        if (last.rows) throw Damaged(last.file)
        val got = ArrayDeque<Chunk>()
        got.addFirst(last)
        var i = all.size - 1
        // With chunks 0-10, 15-20 and 20-30, the run stops at the gap and yields 15-20 and 20-30.
        while (i > 0 && all[i - 1].end == got.first().first) got.addFirst(all[--i])
        return got.toList()
    }

    private fun eachLine(chunk: Chunk, take: (String) -> Boolean) =
        eachLineBackwards(chunk.file) { _, line ->
            if (seqOf(line) == null) throw Damaged(chunk.file)
            take(line)
        }

    private fun writerFor(seq: Long): BufferedWriter? {
        writer?.let {
            when {
                // For an open chunk starting at 5 with openEnd 8, seq 12 renames it to
                // 5-8.raw.jsonl and a new 12-open file is started.
                seq == openEnd -> return it
                seq < openEnd -> return null
                else -> closeOpenChunk(openEnd)
            }
        }
        dir.mkdirs()
        // An open chunk left on disk is appended to only if seq follows its last line; a later seq
        // closes it under its first-end name.
        val reopen = chunks().lastOrNull { it.open }
        when {
            reopen != null && seq < reopen.end -> return null
            reopen != null && seq == reopen.end -> {
                openFile = reopen.file; openEnd = reopen.end
                return BufferedWriter(FileWriter(reopen.file, true), 8 * 1024).also { writer = it }
            }
            reopen != null -> rename(reopen.file, reopen.first, reopen.end)
        }
        // Empty open files never appear as chunks, so they are removed here before the new open
        // file is created, overwriting any file of that name.
        dir.listFiles().orEmpty()
            .filter { CHUNK_NAME.matchEntire(it.name)?.groupValues?.get(2) == "open" && it.length() == 0L }
            .forEach(File::delete)
        val file = File(dir, "$seq-open.raw.jsonl")
        openFile = file; openEnd = seq; return BufferedWriter(FileWriter(file, false), 8 * 1024)
            .also { writer = it }
    }

    private fun closeOpenChunk(end: Long) {
        val file = openFile
        closeWriter()
        val first = file?.let { CHUNK_NAME.matchEntire(it.name)?.groupValues?.get(1)?.toLongOrNull() }
            ?: return
        rename(file, first, end)
    }

    private fun rename(file: File, first: Long, end: Long) {
        file.renameTo(File(dir, "$first-$end.raw.jsonl"))
    }

    private fun closeWriter() {
        // Close errors are ignored so that the state below is reset regardless.
        try { writer?.close() } catch (error: IOException) { }
        writer = null
        openFile = null
        openEnd = 0
    }

    // I/O failures disable the cache; a damaged chunk discards the whole directory.
    private fun <T> guard(ifBroken: T, body: () -> T): T =
        guardIo(ifBroken, warn, {
            disabled = true
            closeWriter()
        }) {
            try { body() } catch (damaged: Damaged) {
                warn("transcript cache damaged at ${damaged.file}; discarding ${dir.name}")
                closeWriter()
                dir.deleteRecursively()
                ifBroken
            }
        }

    private class Damaged(val file: File) : RuntimeException()
}
