package com.galdavio.pos.push

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Routing flags set from a tapped push's intent extras. */
object PushRouting {
    var openAlerts by mutableStateOf(false)
    /** A 'checkin' or attendance push opens the check-in screen. */
    var openCheckIn by mutableStateOf(false)
    /** A 'staff' push opens the staff screen. */
    var openStaff by mutableStateOf(false)

    fun fromIntent(intent: Intent?) {
        val extras = intent?.extras ?: return
        val kind = extras.getString("kind")
        // Check order sets precedence: check-in, then staff, then alerts. Any other non-null kind
        // falls to alerts, and at most one flag is set per call.
        if (
            extras.getString("open") == "checkin" ||
            kind == "attendance"
        ) {
            openCheckIn = true
        } else if (
            extras.getString("open") == "staff" ||
            kind == "staff"
        ) {
            openStaff = true
        } else if (
            extras.getString("open") == "alerts" || extras.containsKey("alert_id") ||
            kind != null
        ) {
            openAlerts = true
        }
    }
}
