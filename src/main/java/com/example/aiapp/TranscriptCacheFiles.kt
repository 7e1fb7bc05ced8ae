package com.example.aiapp

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Matches names like "12-40.rows.jsonl" or "12-open.raw.jsonl".
 */
internal val CHUNK_NAME = Regex("""^(\d+)-(\d+|open)\.(rows|raw)\.jsonl$""")

/** Total on-disk budget for cached session transcripts. */
const val CACHE_BUDGET_BYTES = 256_000_000L

/** A line's `seq` and its `"type": "…"`, read without parsing the whole line. */
private val SEQ_IN_LINE = Regex("\"seq\"\\s*:\\s*(\\d+)")

/**
 * Only a quoted value without escaped quotes matches, and the first match in the line wins.
 */
private val TYPE_IN_LINE = Regex("\"type\"\\s*:\\s*\"([^\"]*)\"")

/**
 * The sequence number a transcript line carries, or null when it carries
 * none.
 */
internal fun seqOf(line: String): Long? =
    SEQ_IN_LINE.find(line)?.groupValues?.get(1)?.toLongOrNull()

/** True when a line carries an assistant text delta. */
internal fun isDelta(line: String): Boolean =
    TYPE_IN_LINE.find(line)?.groupValues?.get(1) == "assistantText"

/** Hands every non-blank line of [file], last first, along with its byte offset. Reads in blocks; [onLine] returns whether to continue. */
internal fun eachLineBackwards(file: File, onLine: (startOffset: Long, line: String) -> Boolean) {
    if (!file.isFile) return
    RandomAccessFile(file, "r").use { raf ->
        var end = raf.length()
        // Holds the start of a line whose beginning lies in an earlier part of the file.
        var carry = ByteArray(0)
        while (end > 0) {
            val readLen = minOf(READ_BLOCK.toLong(), end).toInt()
            end -= readLen
            val block = ByteArray(readLen)
            raf.seek(end)
            raf.readFully(block)
            // Joining the block and carry rebuilds lines split across blocks. Text is decoded only
            // between newlines, so a multi-byte UTF-8 character is never cut.
            val buf = if (carry.isEmpty()) block else block + carry
            var lineEnd = buf.size // exclusive end of the line being scanned
            for (i in buf.indices.reversed()) {
                if (buf[i] == NEWLINE) {
                    val line = String(buf, i + 1, lineEnd - i - 1, Charsets.UTF_8)
                    // buf begins at file offset end, so end + i + 1 is the line's first byte in
                    // the file.
                    if (line.isNotBlank() && !onLine(end + i + 1, line)) return@use
                    lineEnd = i
                }
            }
            carry = buf.copyOfRange(0, lineEnd)
        }
        // No earlier newline: the remaining bytes are the file's first line.
        val first = String(carry, Charsets.UTF_8)
        // This is skipped when onLine has already stopped the scan.
        if (first.isNotBlank()) onLine(0L, first)
    }
}

/**
 * Cuts a chunk file's last non-blank line off when that line carries no seq.
 */
internal fun repairTail(file: File) {
    // A value of -1 leaves the file untouched.
    var goodEnd = -1L
    eachLineBackwards(file) { startOffset, line ->
        if (seqOf(line) == null) goodEnd = startOffset
        // Returning false stops after the last non-blank line. For "a\nb", where b has no seq, the
        // file is cut to length 2.
        false
    }
    if (goodEnd < 0) return
    RandomAccessFile(file, "rw").use { it.setLength(goodEnd) }
}

/**
 * A directory that can't be listed counts as 0 bytes.
 */
internal fun sizeOf(file: File): Long =
    if (file.isDirectory) (file.listFiles() ?: emptyArray()).sumOf(::sizeOf) else file.length()

/** Runs [body], yielding [ifBroken] after an I/O or security failure; warns and calls [onFailure] first. */
internal inline fun <T> guardIo(ifBroken: T, warn: (String) -> Unit, onFailure: () -> Unit = {}, body: () -> T): T =
    try {
        // Exceptions other than these two propagate to the caller.
        body()
    } catch (e: IOException) {
        warn("transcript cache unusable: ${e.message}")
        onFailure()
        ifBroken
    } catch (e: SecurityException) {
        warn("transcript cache unreadable: ${e.message}")
        onFailure()
        ifBroken
    }

/** Backward-scan block size, in bytes. */
private const val READ_BLOCK = 64 * 1024

/** A line's terminator in the transcript's UTF-8 encoding. */
private const val NEWLINE: Byte = '\n'.code.toByte()
