package com.galdavio.pos.util

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * UPI deep-link builder (upi://pay). Only generates the URI for a UPI app to open —
 * no payment is initiated here.
 */
object UpiLink {
    /**
     * URLEncoder writes spaces as "+" and leaves "*" alone; both are rewritten as percent escapes.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")

    // reference for tr= — ASCII letters and digits only, at most 35 chars
    fun cleanRef(ref: String?): String =
        (ref ?: "").filter { it.isLetterOrDigit() && it.code < 128 }.take(35)

    /** upi:// deep link. ref = tr (txnRef). note = tn */
    fun build(
        pa: String,
        pn: String,
        am: Double? = null,
        ref: String? = null,
        note: String? = null,
    ): String {
        val sb = StringBuilder("upi://pay?pa=").append(enc(pa))
            .append("&pn=").append(enc(pn.take(40)))
        // Omitted when null, zero or negative. Locale.US keeps a '.' separator, e.g. 12.5 →
        // "12.50".
        if (am != null && am > 0) sb.append("&am=").append(String.format(Locale.US, "%.2f", am))
        sb.append("&cu=INR")
        val tr = cleanRef(ref)
        // Appended unencoded, since cleanRef leaves only ASCII letters and digits.
        if (tr.isNotEmpty()) sb.append("&tr=").append(tr)
        // The note is trimmed and cut to 40 characters before encoding, like pn.
        if (!note.isNullOrBlank()) sb.append("&tn=").append(enc(note.trim().take(40)))
        return sb.toString()
    }

    /** Trimmed name, capped at 20 characters. */
    fun shortName(name: String): String = name.trim().take(20).trim()

    /**
     * Ref for a draft (not-yet-committed) UPI bill: "K" followed by the first 10 characters
     * of [clientUuid] with hyphens removed, upper-cased.
     */
    fun draftRef(clientUuid: String): String =
        "K" + clientUuid.replace("-", "").take(10).uppercase()

    /** Ref for a committed bill: its invoice number passed through [cleanRef]. */
    fun billRef(invoiceNumber: String): String =
        cleanRef(invoiceNumber)

    /**
     * Ref for settling a party's dues: "D" + the first 6 characters of [partyId] with hyphens
     * removed, upper-cased, + the date as yyMMdd. Stable for the same party and day.
     */
    fun duesRef(partyId: String, on: Date = Date()): String =
        "D" + partyId.replace("-", "").take(6).uppercase() +
                SimpleDateFormat("yyMMdd", Locale.US).format(on)
}
