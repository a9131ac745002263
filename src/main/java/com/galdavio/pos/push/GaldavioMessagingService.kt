package com.galdavio.pos.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galdavio.pos.MainActivity
import com.galdavio.pos.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives FCM pushes and shows them as notifications. Every change of token is sent back.
 */
class GaldavioMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // The network work has to leave the main thread.
        CoroutineScope(Dispatchers.IO).launch { Push.send(token) }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The whole body is wrapped so a malformed payload cannot take the service down.
        try {
            // With no title in either the notification or the data, nothing is shown.
            val title = message.notification?.title ?: message.data["title"] ?: return
            val body = message.notification?.body ?: message.data["body"].orEmpty()
            // Any channel outside these four ids, or none, becomes "money".
            val channel = message.data["channel"]
                ?.takeIf { it in setOf("orders", "stock", "money", "staff") }
                ?: "money"

            // Below API 33 a denied result is ignored, since posting there needs no runtime grant.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ) return

            // The screen to open rides in the payload's "kind".
            val open = Intent(this, MainActivity::class.java).apply {
                putExtra("open", when (message.data["kind"]) {
                    "attendance" -> "checkin"
                    "staff" -> "staff"
                    else -> "alerts"
                })
                // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking
                // another.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The notification id comes from `alert_id`, falling back to the messageId, then the title.
            val alertId = message.data["alert_id"] ?: message.messageId ?: title
            // The hash is both PendingIntent request code and notification id, so a repeated alert
            // id replaces its earlier notification.
            val requestCode = alertId.hashCode()
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request
            // code.
            val pending = PendingIntent.getActivity(
                this, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            // Only the "orders" channel is posted at high priority.
            val notification = NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_stat_galdavio)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(if (channel == "orders") NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()

            NotificationManagerCompat.from(this).notify(requestCode, notification)
        } catch (e: Throwable) {
            // A message that cannot be shown is dropped.
        }
    }
}
