package com.example.aiapp

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Only the most recent crash is kept.
private const val CRASH_FILE = "last-crash.txt"

// Maximum number of stack trace characters kept in the dump.
private const val CRASH_LIMIT = 4000

// Writes uncaught exceptions to a file, then hands them to the previous handler.
fun installCrashLog(context: Context) {
    // The handler outlives any Activity, so it holds only the application context.
    val app = context.applicationContext
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // The write is wrapped in runCatching so a failing write still reaches the previous handler.
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        runCatching { File(app.filesDir, CRASH_FILE).writeText(describe(thread, error)) }
        // Let Android log the crash and kill the process as it would have anyway.
        previous?.uncaughtException(thread, error)
    }
}

private fun describe(thread: Thread, error: Throwable): String {
    // Locale.US keeps the timestamp digits and format the same on every device.
    val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
    // A 5000-character trace keeps its first 4000 characters and ends with "... 1000 more
    // characters".
    val body = if (trace.length > CRASH_LIMIT) trace.take(CRASH_LIMIT) + "\n  ... ${trace.length - CRASH_LIMIT} more characters" else trace
    return "$stamp on thread ${thread.name}\n$body"
}

// The saved crash dump, or null when there is none.
fun lastCrash(context: Context): String? =
    File(context.applicationContext.filesDir, CRASH_FILE).takeIf { it.exists() }?.readText()

// Deletes the saved crash dump.
fun clearCrash(context: Context) {
    File(context.applicationContext.filesDir, CRASH_FILE).delete()
}
