package com.galdavio.pos.ui.help

import android.content.Context
import android.os.Build
import android.util.Log
import com.galdavio.pos.data.remote.ApiClient
import java.io.File

/**
 * Filet de crash minimal.
 *
 * Mecanique :
 *  1. [install] capture les exceptions non catchees et les ecrit dans
 *     `filesDir/last_crash.txt` (ecrase le crash precedent).
 *  2. [sendPending] POST la trace au growth-api, supprime le fichier si
 *     reussite ou si la trace est vide. Sinon garde le fichier pour un
 *     nouvel essai.
 */
object CrashReporter {

    private const val FILE = "last_crash.txt"

    fun install(context: Context) {
        // The application context keeps the process-wide handler from holding an Activity.
        val appCtx = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                File(appCtx.filesDir, FILE).writeText(Log.getStackTraceString(error))
            } catch (_: Throwable) { /* on ne veut pas planter dans le handler */ }
            // Handing off to the previous handler keeps the platform's crash handling; without it
            // the process could linger after the file is written.
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Tente d'envoyer le crash precedent au growth-api. Best-effort : on
     * supprime le fichier seulement si la requete aboutit ou si la trace est
     * vide. Les erreurs de lecture et de reseau sont avalees.
     */
    suspend fun sendPending(context: Context) {
        val file = File(context.filesDir, FILE)
        if (!file.exists()) return
        // A read failure becomes an empty trace, which is deleted whatever the request returns, so
        // an unreadable file is not retried forever.
        val trace = try { file.readText() } catch (_: Throwable) { null } ?: ""
        val ok = try {
            val resp = ApiClient.growth().crash(
                mapOf(
                    "trace" to trace,
                    "app_version" to "082c0ba",
                    "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
                    "android" to Build.VERSION.RELEASE,
                ),
            )
            resp.isSuccessful
        } catch (_: Throwable) {
            false
        }
        if (ok || trace.isBlank()) file.delete()
    }
}
