/*
 * Supports the field-beat screens: it formats order dates and shop details, maps order statuses to
 * tones, opens dialer and map intents, and gets a GPS fix. For location, rememberLocator returns a
 * request function that checks permission, shows the permission dialog if needed, and then calls
 * currentFix. currentFix first looks for a recent cached location and otherwise makes one live
 * request with a timeout. Between launching the dialog and receiving its result, the locator keeps
 * the caller's callback in Compose state, and it records in shared preferences that it has already
 * asked.
 */
package com.galdavio.pos.ui.field

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.ui.components.MoneyText
import com.galdavio.pos.ui.components.StatusTone
import com.galdavio.pos.ui.components.inr
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.formatServerTime
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/** Shared field-beat building blocks: order filters, date/GPS helpers and
 * the small composables several field screens use. */
internal val ORDER_FILTERS = listOf<Pair<String?, String>>(
    null to "All",
    "OPEN" to "Open",
    "PARTIAL" to "Part billed",
    "FULFILLED" to "Billed",
    "CANCELLED" to "Cancelled",
)

/**
 * A string of exactly ten characters, such as "YYYY-MM-DD", becomes "YYYY-MM-DDT00:00:00", so
 * formatServerTime receives a full timestamp. Longer strings and null pass through unchanged.
 */
internal fun shortDay(iso: String?): String =
    formatServerTime(iso?.let { if (it.length == 10) "${it}T00:00:00" else it }, "d MMM")

internal fun shortTime(iso: String?): String = formatServerTime(iso, "h:mm a")

/**
 * Takes the city if it is non-blank, otherwise the address, otherwise an empty string. A blank
 * result is then dropped, so with a blank city, a null address and a last visit set, the output is
 * only "Visited d MMM".
 */
internal fun shopMeta(s: FieldShopDto): String {
    val where = s.city?.takeIf { it.isNotBlank() } ?: s.address ?: ""
    val visit = s.lastVisit?.takeIf { it.isNotBlank() }?.let { "Visited ${shortDay(it)}" }
    return listOfNotNull(where.takeIf { it.isNotBlank() }, visit).joinToString(" · ")
}

/**
 * CANCELLED, null and any unknown status all fall through to Neutral.
 */
internal fun statusTone(status: String?): StatusTone = when (status) {
    "FULFILLED" -> StatusTone.Ok
    "PARTIAL" -> StatusTone.Warn
    "OPEN" -> StatusTone.Info
    else -> StatusTone.Neutral
}

/**
 * When both amount and text are given, amount wins and is shown as money. When neither is given,
 * the card shows an empty value line.
 */
@Composable
internal fun FigureCard(label: String, modifier: Modifier = Modifier, amount: Double? = null, text: String? = null) {
    Column(
        modifier
            .background(GaldavioColors.surface, RoundedCornerShape(12.dp))
            .border(1.dp, GaldavioColors.border, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(label, color = GaldavioColors.textSecondary, fontSize = 12.sp)
        if (amount != null) {
            MoneyText(amount, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Text(text.orEmpty(), color = GaldavioColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * runCatching swallows failures such as no app being able to handle the intent. NEW_TASK lets a
 * non-Activity context start it.
 */
internal fun openUrl(context: android.content.Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * ACTION_DIAL only opens the dialer with the number filled in and places no call. The number is
 * put into the URI without encoding.
 */
internal fun dial(context: android.content.Context, phone: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * A non-blank mapUrl is returned as is. Otherwise the non-blank address, city and pincode are
 * joined with ", " and URL-encoded into a maps search query. If all are missing or blank, the
 * result is null.
 */
internal fun directionsUrl(s: FieldShopDto): String? {
    s.mapUrl?.takeIf { it.isNotBlank() }?.let { return it }
    val dest = listOfNotNull(s.address, s.city, s.pincode).filter { it.isNotBlank() }.joinToString(", ")
        ?.takeIf { it.isNotBlank() } ?: return null
    return "https://www.google.com/maps/search/?api=1&query=" + Uri.encode(dest)
}

/**
 * Either the fine or the coarse grant is enough.
 */
@SuppressLint("MissingPermission")
private fun hasLocationPermission(c: android.content.Context): Boolean =
    ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** Best-effort current fix, or null if no permission/provider/fix. Fast path is
 * a cached fix under ten minutes old; else one live read with an 8 s timeout. */
@SuppressLint("MissingPermission")
internal suspend fun currentFix(context: android.content.Context): Pair<Double, Double>? {
    if (!hasLocationPermission(context)) return null
    val lm = context.getSystemService(android.content.Context.LOCATION_SERVICE) as? LocationManager ?: return null
    val providers = runCatching { lm.getProviders(true) }.getOrElse { emptyList() }
    // Reads each enabled provider's last known location, skipping providers that throw. Only fixes
    // under 600,000 ms old are kept, and the newest of those wins.
    val fresh = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .filter { System.currentTimeMillis() - it.time < 10 * 60 * 1000L }
        .maxByOrNull { it.time }
    if (fresh != null) return fresh.latitude to fresh.longitude
    // GPS is preferred over network. If neither is enabled, the function returns the first enabled
    // provider's last known fix regardless of its age, or null when no provider is enabled.
    val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull { it in providers }
        ?: return providers.firstOrNull()?.let { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            ?.let { it.latitude to it.longitude }
    // When the 8,000 ms pass without a fix, the result is null. Cancellation then runs the handler
    // that removes the listener.
    val loc = withTimeoutOrNull(8_000L) {
        suspendCancellableCoroutine<android.location.Location?> { cont ->
            val listener = object : LocationListener {
                override fun onLocationChanged(location: android.location.Location) {
                    // Unregistering on the first callback means only one update is ever used. The
                    // isActive check stops a resume after the timeout has already cancelled the
                    // coroutine.
                    lm.removeUpdates(this)
                    if (cont.isActive) cont.resume(location)
                }
                @Deprecated("Old callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }
            // Updates are delivered on the main looper. If registration fails, for example with a
            // SecurityException, the coroutine resumes with null at once.
            runCatching { lm.requestLocationUpdates(provider, 0L, 0f, listener, android.os.Looper.getMainLooper()) }
                .onFailure { if (cont.isActive) cont.resume(null) }
            cont.invokeOnCancellation { lm.removeUpdates(listener) }
        }
    }
    return loc?.let { it.latitude to it.longitude }
}

/** Round to 6 decimal places. */
internal fun place6(v: Double) = Math.round(v * 1_000_000) / 1_000_000.0

/** Permission-aware GPS requester. Returns a request fn: (force, callback) →
 * callback(fix?). Never a dead end — denial/timeout invokes the callback with
 * null so the flow continues. `force=false` asks at most once per install. */
@Composable
internal fun rememberLocator(): (force: Boolean, onFix: (Pair<Double, Double>?) -> Unit) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the callback for the one permission request in flight. A second request made before
    // the result arrives replaces it.
    var pending by remember { mutableStateOf<((Pair<Double, Double>?) -> Unit)?>(null) }
    val prefs = remember { context.getSharedPreferences("galdavio_field", android.content.Context.MODE_PRIVATE) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val cb = pending
        pending = null
        // pending is cleared before the callback runs, so a later result cannot reuse it. A
        // coarse-only grant is enough to go on and fetch a fix.
        if (cb != null) {
            if (granted.values.any { it }) scope.launch { cb(currentFix(context)) } else cb(null)
        }
    }
    return { force, cb ->
        when {
            // Permission is already granted, so no dialog is needed.
            hasLocationPermission(context) -> scope.launch { cb(currentFix(context)) }
            // When not forced and the dialog has been shown before, the callback gets null without
            // asking again.
            !force && prefs.getBoolean("asked_location", false) -> cb(null)
            else -> {
                // The flag is written before the dialog opens, so even a dismissed dialog counts
                // as asked.
                prefs.edit().putBoolean("asked_location", true).apply()
                pending = cb
                launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }
    }
}

/**
 * A null amount is formatted as zero.
 */
internal fun rs(v: Double?): String = inr(v ?: 0.0)
