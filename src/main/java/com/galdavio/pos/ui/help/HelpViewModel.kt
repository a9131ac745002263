/*
 * Drives a support help screen, keeping the ticket list, unread count, open ticket and support
 * contact as Compose state that the inherited call helper fills. New tickets, replies and status
 * changes are sent as multipart text fields plus an optional file read from a content Uri. After
 * each success the returned ticket becomes open and load refreshes the list and count.
 */
package com.galdavio.pos.ui.help

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.SupportContact
import com.galdavio.pos.data.remote.SupportTicketDto
import com.galdavio.pos.ui.components.ApiViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class HelpViewModel : ApiViewModel() {
    var tickets by mutableStateOf<List<SupportTicketDto>>(emptyList())
    var unread by mutableIntStateOf(0)
    var open by mutableStateOf<SupportTicketDto?>(null)
    var contact by mutableStateOf<SupportContact?>(null)

    fun load() {
        call({ tickets() }, after = { tickets = it.tickets; unread = it.unread })
        // An empty onError is passed, and contact is only set in after, so a failed lookup leaves
        // it unchanged.
        call({ supportContact() }, onError = {}, after = { contact = it })
    }

    /**
     * Reloads the list after opening, so tickets and unread reflect the fetched ticket.
     */
    fun openTicket(t: SupportTicketDto) =
        call({ ticket(t.id) }, after = { open = it; load() })

    private fun fields(vararg pairs: Pair<String, String>): Map<String, RequestBody> =
        pairs.associate { (k, v) -> k to v.toRequestBody("text/plain".toMediaType()) }

    private fun attachment(context: Context, uri: Uri?): MultipartBody.Part? {
        uri ?: return null
        // An unreadable Uri gives no attachment rather than failing the request.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        // The extension is the first four characters of the MIME subtype: image/png gives
        // screenshot.png, image/svg+xml gives screenshot.svg+.
        return MultipartBody.Part.createFormData(
            "attachment", "screenshot.${mime.substringAfter("/").take(4)}",
            bytes.toRequestBody(mime.toMediaType())
        )
    }

    fun send(context: Context, category: String, message: String, rating: Int?, screen: String, shot: Uri?, done: () -> Unit) =
        call({
            // Inside the call block, this is the call receiver, so openTicket here is its method,
            // not this ViewModel's.
            this.openTicket(
                fields(
                    "category" to category,
                    "message" to message,
                    "rating" to (rating?.toString() ?: ""),
                    "app_version" to "082c0ba",
                    "screen" to screen,
                    "device" to "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
                ),
                attachment(context, shot)
            )
        }, after = { this@HelpViewModel.message = "Sent as ticket #${it.number}. We reply here."; open = it; done(); load() })

    /**
     * With no open ticket nothing is sent and done is not called.
     */
    fun reply(context: Context, text: String, shot: Uri?, done: () -> Unit) =
        open?.let { t ->
            call({ this.reply(t.id, fields("message" to text), attachment(context, shot)) },
                 after = { open = it; done(); load() })
        } ?: Unit

    /**
     * Status changes go through the reply endpoint with a status field and no attachment.
     */
    fun setStatus(status: String) =
        open?.let { t ->
            call({ this.reply(t.id, fields("status" to status), null) },
                 after = { open = it; load() })
        } ?: Unit
}
