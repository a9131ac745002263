package com.galdavio.pos.util

import com.galdavio.pos.ui.i18n.Lang
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Locale for date strings: hi-IN when the app language is Hindi, else en-IN. */
fun dateLocale(): Locale = if (Lang.code == "hi") Locale("hi", "IN") else Locale("en", "IN")

/**
 * Render a server timestamp for display.
 *
 * Fractional seconds are stripped first and a trailing "Z" becomes "+00:00", then the
 * string is parsed with SimpleDateFormat using the XXX offset. Strings without an offset
 * fall back to a plain "yyyy-MM-dd'T'HH:mm:ss" parse; if neither parse works, the first
 * 16 characters are shown with 'T' replaced by a space.
 *
 * [pattern] sets the output format.
 */
fun formatServerTime(iso: String?, pattern: String = "d MMM yyyy, h:mm a"): String {
    val raw = iso?.trim().orEmpty()
    if (raw.isEmpty()) return ""
    // The parse patterns below have no fraction field, so any ".digits" run is removed.
    var t = raw.replace(Regex("\\.\\d+"), "")      // strip fractional seconds
    t = t.replace(Regex("Z$"), "+00:00")            // normalise Z → explicit UTC offset
    // Space-separated "yyyy-MM-dd HH:mm[:ss]" shape: switch to 'T' and read it as UTC.
    if (Regex("""^\d{4}-\d\d-\d\d \d\d:\d\d""").containsMatchIn(t) && 'T' !in t) {
        t = t.replace(' ', 'T')
        // 16 characters is "yyyy-MM-ddTHH:mm" and 19 adds seconds. Other lengths get no offset and
        // fall through to the local-time parse.
        if (t.length == 16) t += ":00+00:00" else if (t.length == 19) t += "+00:00"
    }
    // Locale.US keeps parsing independent of the app language. The second parse has no offset, so
    // it reads the time in the device's default zone.
    val parsed = runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(t) }
        .getOrNull()
        ?: runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(t.take(19)) }
                .getOrNull()
        ?: return raw.take(16).replace('T', ' ')
    return SimpleDateFormat(pattern, dateLocale()).format(parsed)
}

/** Current time formatted with [pattern], in the same locale as [formatServerTime]. */
fun nowText(pattern: String = "d MMM yyyy, h:mm a"): String =
    SimpleDateFormat(pattern, dateLocale()).format(Date())

/** Shop-day label ("YYYY-MM-DD") → short display date ("3 Jan"). "" on blank input. */
fun formatShopDay(day: String?): String {
    val d = day?.takeIf { it.isNotBlank() } ?: return ""
    // With no offset this hits the local-time parse, so midnight stays on the same calendar day in
    // any zone.
    return formatServerTime("${d.take(10)}T00:00:00", "d MMM")
}
