package com.galdavio.pos.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.ui.i18n.Lang
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Push notifications. Firebase is optional: every step is skipped
 *  gracefully when no Firebase app is set up in this build. */
object Push {

    private const val PREFS = "galdavio_push"
    private const val KEY_ASKED = "asked_notifications"

    /** True when the Firebase project is wired in this build. */
    fun ready(context: Context): Boolean =
        FirebaseApp.getApps(context).isNotEmpty()

    /** Creates the notification channels (Android 8+). */
    fun createChannels(context: Context) {
        // Notification channels exist only from API 26; older versions return without creating
        // any.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Notifications post by these channel ids, so the ids must stay fixed; only the shown
        // names are translated.
        NotificationChannel("orders", Lang.tr("Online orders"), NotificationManager.IMPORTANCE_HIGH).also(nm::createNotificationChannel)
        NotificationChannel("stock", Lang.tr("Stock and expiry"), NotificationManager.IMPORTANCE_DEFAULT).also(nm::createNotificationChannel)
        NotificationChannel("money", Lang.tr("Dues, cheques and tax dates"), NotificationManager.IMPORTANCE_DEFAULT).also(nm::createNotificationChannel)
        NotificationChannel("staff", Lang.tr("Staff and attendance"), NotificationManager.IMPORTANCE_DEFAULT).also(nm::createNotificationChannel)
    }

    /** Get the FCM token and register it. Best-effort and silent. */
    suspend fun register(context: Context) {
        // Tasks.await blocks, and it throws when called on the main thread, so the whole step runs
        // on IO.
        withContext(Dispatchers.IO) {
            runCatching {
                // Without a Firebase app or a signed-in session, registration is skipped and
                // nothing is reported.
                if (!ready(context) || !ApiClient.hasSession()) return@runCatching
                val token = Tasks.await(FirebaseMessaging.getInstance().token)
                send(token)
            }
        }
    }

    /**
     * Any failure, including a missing session, is swallowed so the caller never sees an error.
     */
    suspend fun send(token: String) {
        runCatching {
            if (ApiClient.hasSession()) {
                ApiClient.service.registerDevice(mapOf("token" to token, "platform" to "android"))
            }
        }
    }

    /** Un-registers this device's token on the server, then deletes the
     *  local FCM token. One plain blocking OkHttp call; best-effort. */
    fun forget(context: Context, baseUrl: String, access: String) {
        val fcm = runCatching {
            // runCatching is inline, so this return leaves forget itself rather than just the
            // lambda.
            if (!ready(context)) return
            FirebaseMessaging.getInstance()
        }.getOrElse { return }
        // Each remaining step is best-effort and independent of the other.
        val token = runCatching { Tasks.await(fcm.token) }.getOrElse { return }
        // A failed server call does not stop the local token delete below.
        runCatching {
            val body = Gson().toJson(mapOf("token" to token))
                .toRequestBody("application/json".toMediaType())
            // baseUrl must end with "/" because the path is appended directly. This is a blocking
            // call on a fresh client, so callers must stay off the main thread.
            OkHttpClient().newCall(
                Request.Builder()
                    .url("${baseUrl}api/v1/tenants/devices/forget/")
                    .header("Authorization", "Bearer $access")
                    .post(body).build(),
            ).execute().close()
        }
        runCatching { Tasks.await(fcm.deleteToken()) }
    }

    /** Ask for notification permission once — the caller launches
     *  the request so this stays UI-free. Android 13+ only; older versions
     *  grant at install. */
    fun askPermissionOnce(context: Context, launch: (String) -> Unit) {
        runCatching {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            ) return
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (prefs.getBoolean(KEY_ASKED, false)) return
            // The flag is saved before launching, so a denial or dismissal is never asked again.
            prefs.edit().putBoolean(KEY_ASKED, true).apply()
            launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
