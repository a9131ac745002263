package com.galdavio.pos.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import com.galdavio.pos.util.formatServerTime
import java.io.File

/** An amount in rupees with paise, e.g. "₹ 1,250.00". */
fun inr(v: Double): String = formatIndianCurrencyDecimal(v)

/** An amount as the server sends it (text); blank or unreadable reads as 0. */
fun inr(v: String?): String = inr(com.galdavio.pos.data.remote.num(v))

@JvmName("inrOf")
fun Double.inr(): String = inr(this)

/** A batch's expiry date ("YYYY-MM-DD") as month and year, e.g. "Mar 2026". */
fun showExpiry(date: String): String = formatServerTime("${date.take(10)}T00:00:00", "MMM yyyy")

/** Opens the share sheet with [text]; with a [phone], a message to that number instead. */
fun shareText(context: Context, text: String, phone: String? = null) {
    val send = if (phone.isNullOrBlank()) Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }, null)
    else Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", text)
    context.startActivity(send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Saves [bytes] as [name] in the cache and opens the share sheet for it, titled [title]. */
fun shareBytes(context: Context, bytes: ByteArray, name: String, mime: String, title: String) {
    val file = File(File(context.cacheDir, "shared").apply { mkdirs() }, name).apply { writeBytes(bytes) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, Lang.tr(title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Hands a downloaded file to the share sheet (save, send or open it); nothing when the download gave no [bytes]. */
fun exportFile(context: Context, name: String, mime: String, bytes: ByteArray?) {
    if (bytes != null) shareBytes(context, bytes, name, mime, name)
}
