package com.galdavio.pos.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight diagnostics: records events and crashes, keeps the last
 * lines in a rolling local file, and lets the owner share that file.
 * The file is structured JSONL, one record per line.
 */
object DiagnosticsLogger {

    private const val FILE_NAME = "galdavio_diagnostics.jsonl"
    private const val MAX_BYTES = 2L * 1024 * 1024   // trim past 2 MB
    private const val TRIM_KEEP_LINES = 1500

    private val gson = Gson()
    private val lock = Any()

    @Volatile private var crashHandlerInstalled = false
    @Volatile private var appContext: Context? = null

    /** Installs the crash hook once. */
    fun init(context: Context) {
        // The context is refreshed on every call, even when the hook is already installed.
        appContext = context.applicationContext
        // Double-checked under the lock so that concurrent callers install the hook only once.
        if (crashHandlerInstalled) return
        synchronized(lock) {
            if (crashHandlerInstalled) return
            crashHandlerInstalled = true
        }
        // Capture the existing handler before replacing it, so the crash still reaches the
        // platform afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            log("crash", mapOf(
                "thread" to thread.name,
                "exception" to throwable.javaClass.simpleName,
                "message" to (throwable.message ?: ""),
                "stack" to throwable.stackTrace.take(12)
                    .joinToString(" | ") { "${it.className}.${it.methodName}:${it.lineNumber}" }
            ))
            // Never swallow the crash: hand it back to the platform.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Append one diagnostic record. Never throws — diagnostics must not
     *  be the thing that breaks the app. */
    fun log(event: String, props: Map<String, Any?> = emptyMap()) {
        // Before init there is no context, so records are silently dropped.
        val ctx = appContext ?: return
        try {
            val entry = linkedMapOf<String, Any?>(
                "ts" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date()),
                "event" to event
            )
            // Props are added after ts and event, so a prop with either name overwrites them.
            entry.putAll(props)
            val line = gson.toJson(entry) + "\n"
            // Append and trim share one lock so concurrent writers can't interleave lines or lose
            // them during the rewrite.
            synchronized(lock) {
                val file = File(ctx.filesDir, FILE_NAME)
                file.appendText(line)
                if (file.length() > MAX_BYTES) {
                    // Keeps the newest 1500 lines. Long lines can leave the file above 2 MB after
                    // trimming.
                    val kept = file.readLines().takeLast(TRIM_KEEP_LINES)
                    file.writeText(kept.joinToString("\n") + "\n")
                }
            }
        } catch (_: Exception) {
            // the logging of a logging failure must die quietly
        }
    }

    /** Share the diagnostics file as an attachment. */
    fun share(context: Context) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            // Creates an empty file when none exists, so there is always something to attach.
            if (!file.exists()) file.writeText("")
            val uri: Uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Galdavio diagnostics")
                putExtra(Intent.EXTRA_TEXT,
                    "Galdavio diagnostics export — device: ${Build.MODEL}, " +
                    "Android ${Build.VERSION.RELEASE}")
                // Lets the receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Share Galdavio diagnostics"))
        } catch (_: Exception) {
            // nothing to share right now; not worth alerting the owner
        }
    }
}
