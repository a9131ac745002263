package com.galdavio.pos

import com.galdavio.pos.push.Push
import com.galdavio.pos.push.PushRouting
import com.galdavio.pos.ui.theme.AppearanceSync

/**
 * Runs while the main screen shows: asks once for the notification permission, registers this
 * device for push, brings in the appearance saved on the server, refreshes the billing session,
 * then watches for new online orders until the main screen goes away.
 */
suspend fun MainActivity.prepareMainScreen() {
    Push.askPermissionOnce(this) { permission -> requestPermissions(arrayOf(permission), 0) }
    Push.register(applicationContext)
    AppearanceSync.load()
    refreshBillingSession(this)
    // Never returns; it is cancelled with the main screen.
    showOnlineWatchToast(applicationContext)
}

/** Route the notification that opened the activity, or was last delivered to it. */
fun MainActivity.openFromNotification() = PushRouting.fromIntent(intent)
