/*
 * Builds the help and support page: on first display it loads the view model and runs a quiet
 * update check, then shows contact links, buttons that start a ticket by category, the user's
 * tickets, and update and diagnostics actions. Page state is shared by passing holders down.
 * `writing` holds the category being written and opens NewTicketDialog, and `vm.open` holds the
 * selected ticket and opens ConversationDialog. `update` and `checkingUpdate` are filled by
 * checkForUpdate, which fetches a server manifest on the IO dispatcher and keeps it only when its
 * versionCode is above 355. That result drives the UpdateAvailable panel, whose button hands the
 * download URL to the system.
 */
package com.galdavio.pos.ui.help

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.SupportTicketDto
import com.galdavio.pos.ui.components.EmptyHint
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.StatusPill
import com.galdavio.pos.ui.components.ToastOn
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.DiagnosticsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

@Composable
fun HelpScreen(viewModel: HelpViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Any non-null value shows NewTicketDialog for that category, and dismissing it resets the
    // value to null.
    val writing = remember { mutableStateOf<String?>(null) } // ticket category being written
    // Holds the manifest only when it is newer than the running build; null means no update row.
    val update = remember { mutableStateOf<LatestApp?>(null) }
    val checkingUpdate = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the load and silent check run once when the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
        // Quiet update check on open — only shows the row if a newer
        // release is actually published. Never blocks the page.
        checkForUpdate(scope, checkingUpdate, context, update, manual = false)
    }
    viewModel.message.ToastOn { viewModel.message = null }

    // The dialogs are declared before the page column and appear only while their state is
    // non-null; each dismiss lambda resets that state.
    writing.value?.let { category ->
        NewTicketDialog(category, viewModel) { writing.value = null }
    }
    viewModel.open?.let { ticket ->
        ConversationDialog(ticket, viewModel) { viewModel.open = null }
    }

    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Help & feedback", onBack, viewModel.loading)
        LazyColumn(
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxSize().pageInsets(),
        ) {
            item { HelpIntro(viewModel) }
            // This row exists only after a check found a newer release, so the list stays
            // unchanged until then.
            update.value?.let { u -> item { UpdateAvailable(u, context) } }
            item { ContactOptions(viewModel, context) }
            item { FaqSection(writing) }
            item { ReportSection(viewModel) }
            if (viewModel.tickets.isEmpty()) item { EmptyTicketsNote() }
            // Tickets are keyed by id, so ids must be unique within the list; a duplicate key
            // makes LazyColumn throw.
            items(viewModel.tickets, key = { it.id }) { ticket ->
                TicketRow(ticket, viewModel)
            }
            // Always-available check, so people can ask "am I up to date?"
            item { CheckUpdateRow(scope, context, checkingUpdate, update) }
            item { TextButton(onClick = { DiagnosticsLogger.share(context) }) { Text("Send the diagnostics log") } }
        }
    }
}

/** Reads the published version manifest from the server. */
private suspend fun latestAppRelease(): LatestApp? = withContext(Dispatchers.IO) {
    // Building the request can throw if the resolved URL is not a valid HTTP URL; that case
    // returns null, the same as a failed fetch.
    val req = try { Request.Builder().url(ApiClient.absoluteUrl("media/app/version.json")).build() } catch (_: Exception) { return@withContext null }
    // Each call builds a fresh client with 10-second connect and read timeouts. Any network or
    // parsing exception is turned into null, so callers only see "manifest or nothing".
    try {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()
            .newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A non-2xx response returns null above. Malformed JSON throws and is caught by
                // the outer catch.
                Gson().fromJson(resp.body?.string(), LatestApp::class.java)
            }
    } catch (_: Exception) { null }
}

/** Compare the published manifest to the running build. [manual] surfaces the "you're up to date" toast. */
private fun checkForUpdate(
    scope: kotlinx.coroutines.CoroutineScope,
    checkingUpdate: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
    update: androidx.compose.runtime.MutableState<LatestApp?>,
    manual: Boolean,
) {
    // Guards against overlapping checks, because the silent check on open and the button can both
    // fire. While the flag is true, a second call is ignored.
    if (checkingUpdate.value) return
    checkingUpdate.value = true
    scope.launch {
        val latest = latestAppRelease()
        // The flag is cleared before the result is applied, so the button re-enables whether the
        // fetch succeeded or not.
        checkingUpdate.value = false
        // Only a strictly greater versionCode counts. A manifest with 356 shows the update row,
        // while 355 or lower clears it to null.
        update.value = if (latest != null && latest.versionCode > 355) latest else null
        // A manual check with a readable manifest that is not newer reports being up to date. For
        // example, versionCode 355 leaves update null, so this toast shows.
        if (manual && latest != null && update.value == null) {
            Toast.makeText(context, "You're on the latest version.", Toast.LENGTH_SHORT).show()
        }
        // A manual check that got no manifest at all reports failure. The silent check on open
        // shows neither toast.
        if (manual && latest == null) {
            Toast.makeText(context, "Couldn't check for updates. Try again later.", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Hand the APK URL to the system (browser / package installer). */
private fun openAppDownload(context: android.content.Context, latest: LatestApp) {
    // A blank manifest URL falls back to a fixed server path.
    val path = latest.url.ifBlank { "media/app/tallyo.apk" }
    // The prefix test treats both http and https as absolute. Anything else is resolved against
    // the API base.
    val url = if (path.startsWith("http")) path else ApiClient.absoluteUrl(path)
    // runCatching swallows the failure when no installed app can open the URL, so the tap does
    // nothing instead of crashing.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** New ticket dialog: message + 1-5 rating + optional screenshot. */
@Composable
private fun NewTicketDialog(category: String, vm: HelpViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val message = remember { mutableStateOf("") }
    val rating = remember { mutableStateOf<Int?>(null) }
    val shot = remember { mutableStateOf<Uri?>(null) }
    // A cancelled picker delivers null, which also clears a screenshot picked earlier.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> shot.value = uri }
    // Unknown categories fall back to a generic title. The keys must match the ones FaqSection
    // sets.
    val title = when (category) {
        "QUESTION" -> "Ask a question"
        "BUG" -> "Report a problem"
        "IDEA" -> "Suggest an idea"
        "PRAISE" -> "Tell us"
        else -> "Write to us"
    }
    GaldavioDialog(title, onDismiss, width = 520.dp, scrollable = true) {
        OutlinedTextField(
            value = message.value,
            onValueChange = { message.value = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            placeholder = { TicketPlaceholder(category) },
        )
        // Tapping star n sets the rating to n. There is no control to clear it, so the rating
        // stays null only if no star is tapped.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("How is Tallyo for you?", Modifier.weight(1f), fontSize = 13.sp, color = GaldavioColors.textSecondary)
            (1..5).forEach { n ->
                IconButton(onClick = { rating.value = n }, modifier = Modifier.size(40.dp)) {
                    // Stars up to the chosen rating are filled. With rating 3, stars 1 to 3 are
                    // filled and 4 and 5 are outlined.
                    RatingStarIcon(n, rating.value)
                }
            }
        }
        TextButton(onClick = { picker.launch("image/*") }) {
            // The label depends only on whether a URI is present, not on its value.
            ShotLabel(shot.value?.let { it.toString() })
        }
        Text("We get your app version and phone model with this \u2014 never your bills.", fontSize = 12.sp, color = GaldavioColors.textTertiary)
        GaldavioDialogActions(
            onDismiss = onDismiss,
            onConfirm = { vm.send(context, category, message.value.trim(), rating.value, "", shot.value, onDismiss) },
            confirmText = "Send",
            confirmEnabled = message.value.isNotBlank() && !vm.loading,
        )
    }
}

/** One ticket's conversation: messages, reply box, close. */
@Composable
private fun ConversationDialog(t: SupportTicketDto, vm: HelpViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val reply = remember { mutableStateOf("") }
    val shot = remember { mutableStateOf<Uri?>(null) }
    // Each dialog has its own picker and screenshot state, so a screenshot chosen for a new ticket
    // does not carry into a reply.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> shot.value = uri }
    GaldavioDialog(
        title = "#${t.number} ${t.subject}",
        onDismiss = onDismiss,
        subtitle = t.statusLabel,
        width = 560.dp,
        scrollable = true,
    ) {
        (t.messages ?: emptyList()).forEach { m ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth(0.92f)
                    .align(if (m.fromSupport) Alignment.Start else Alignment.End),
                shape = RoundedCornerShape(10.dp),
                color = if (m.fromSupport) GaldavioColors.surfaceVariant else GaldavioColors.surface,
                border = BorderStroke(1.dp, GaldavioColors.border),
            ) { MessageBody(m) }
        }
        OutlinedTextField(
            value = reply.value,
            onValueChange = { reply.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { ReplyPlaceholder() },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { picker.launch("image/*") }) {
                ShotLabel(shot.value?.let { it.toString() })
            }
            Spacer(Modifier.weight(1f))
            // The close action is hidden once the ticket's status is CLOSED; other statuses show
            // it.
            if (t.status != "CLOSED") {
                TextButton(onClick = { vm.setStatus("CLOSED") }) { CloseTicketLabel() }
            }
            Button(
                onClick = {
                    vm.reply(context, reply.value.trim(), shot.value) { reply.value = ""; shot.value = null }
                },
                enabled = reply.value.isNotBlank() && !vm.loading,
            ) { SendReplyLabel() }
        }
    }
}

// ─── parts of the page ──────────────────────────────────────────────────────

@Composable
private fun HelpIntro(vm: HelpViewModel) {
    Panel {
        Text("We're here to help", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = GaldavioColors.textPrimary)
        Text("Ask a question, report a problem or suggest an idea. We reply here.", fontSize = 13.sp, color = GaldavioColors.textSecondary)
        // The unread count appears only when it is above zero.
        if (vm.unread > 0) Text("${vm.unread} new replies", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = GaldavioColors.primaryBlue)
        ErrorLine(vm.error)
    }
}

@Composable
private fun UpdateAvailable(latest: LatestApp, context: android.content.Context) {
    Panel {
        Text("A new version is out: ${latest.versionName}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = GaldavioColors.textPrimary)
        Button(onClick = { openAppDownload(context, latest) }) { Text("Update now") }
    }
}

/** Call, WhatsApp, e-mail or the help pages, as the server gives them; nothing until it has. */
@Composable
private fun ContactOptions(vm: HelpViewModel, context: android.content.Context) {
    // Nothing is drawn until the view model has contact details. Each option below appears only
    // when its field is non-blank.
    val c = vm.contact ?: return
    // Wrapped in runCatching, so a device with no dialer, mail app or browser just ignores the
    // tap.
    fun open(uri: String) = runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Panel {
        SectionLabel("Talk to us")
        if (c.hours.isNotBlank()) Text(c.hours, fontSize = 13.sp, color = GaldavioColors.textSecondary)
        if (c.phone.isNotBlank()) TextButton(onClick = { open("tel:${c.phone}") }) { Text("Call ${c.phone}") }
        // Non-digits are removed before building the wa.me link. For example, "+12 345-678"
        // becomes "12345678".
        if (c.whatsapp.isNotBlank()) TextButton(onClick = { open("https://wa.me/${c.whatsapp.filter(Char::isDigit)}") }) { Text("WhatsApp us") }
        if (c.email.isNotBlank()) TextButton(onClick = { open("mailto:${c.email}") }) { Text("E-mail ${c.email}") }
        if (c.helpUrl.isNotBlank()) TextButton(onClick = { open(c.helpUrl) }) { Text("Read the help pages") }
    }
}

/** The kinds of message, each opening a new ticket of that category. */
@Composable
private fun FaqSection(writing: androidx.compose.runtime.MutableState<String?>) {
    Panel {
        SectionLabel("Write to us")
        // These keys drive the dialog title and placeholder. QUESTION and PRAISE get the generic
        // placeholder.
        listOf("QUESTION" to "Ask a question", "BUG" to "Report a problem", "IDEA" to "Suggest an idea", "PRAISE" to "Tell us what works")
            .forEach { (category, label) -> TextButton(onClick = { writing.value = category }) { Text(label) } }
    }
}

@Composable
private fun ReportSection(vm: HelpViewModel) {
    // The header repeats the unread count only when there are unread tickets.
    SectionLabel(if (vm.unread > 0) "Your messages (${vm.unread} unread)" else "Your messages")
}

@Composable
private fun EmptyTicketsNote() {
    EmptyHint("No messages yet", "What you write to us, and our replies, show here.")
}

@Composable
private fun TicketRow(t: SupportTicketDto, vm: HelpViewModel) {
    // Tapping a row hands the ticket to the view model. Unread tickets get the selected-row
    // background.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { vm.openTicket(t) },
        shape = RoundedCornerShape(10.dp),
        color = if (t.unread) GaldavioColors.selectedRowBg else GaldavioColors.surface,
        border = BorderStroke(1.dp, GaldavioColors.border),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("#${t.number} ${t.subject}", fontSize = 15.sp, fontWeight = FontWeight.Medium, color = GaldavioColors.textPrimary)
                // Only the first ten characters of updatedAt are shown; a shorter string is shown
                // whole.
                Text("${t.categoryLabel} · ${t.updatedAt.take(10)}", fontSize = 12.sp, color = GaldavioColors.textSecondary)
            }
            // A blank status label falls back to the raw status code. CLOSED tickets get the
            // secondary colour, and every other status uses blue.
            StatusPill(t.statusLabel.ifBlank { t.status }, if (t.status == "CLOSED") GaldavioColors.textSecondary else GaldavioColors.primaryBlue)
        }
    }
}

@Composable
private fun CheckUpdateRow(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    checkingUpdate: androidx.compose.runtime.MutableState<Boolean>,
    update: androidx.compose.runtime.MutableState<LatestApp?>,
) {
    // Disabled while any check runs, including the silent one started on open, and the label
    // switches to show progress.
    TextButton(onClick = { checkForUpdate(scope, checkingUpdate, context, update, manual = true) }, enabled = !checkingUpdate.value) {
        Text(if (checkingUpdate.value) "Checking…" else "Check for an app update")
    }
}

@Composable
private fun TicketPlaceholder(category: String) {
    // Only BUG and IDEA get their own prompt; every other category uses the generic one.
    Text(when (category) {
        "BUG" -> "What happened, and what did you expect?"
        "IDEA" -> "What would make your work easier?"
        else -> "Write your message"
    })
}

@Composable
private fun RatingStarIcon(n: Int, rating: Int?) {
    // The content description announces each star as "n of 5" for screen readers.
    Icon(
        if (rating != null && n <= rating) Icons.Filled.Star else Icons.Outlined.StarBorder,
        contentDescription = "$n of 5",
        tint = GaldavioColors.warningAmber,
    )
}

@Composable
private fun ShotLabel(shot: String?) {
    Text(if (shot == null) "Add a screenshot" else "Screenshot added")
}

@Composable
private fun MessageBody(m: com.galdavio.pos.data.remote.SupportMessageDto) {
    Column(Modifier.padding(10.dp)) {
        // Keeps the first 16 characters and swaps 'T' for a space, so a timestamp shaped like
        // YYYY-MM-DDTHH:MM:SS is shown as YYYY-MM-DD HH:MM.
        Text("${m.author} · ${m.createdAt.take(16).replace('T', ' ')}", fontSize = 11.sp, color = GaldavioColors.textTertiary)
        Text(m.body, fontSize = 14.sp, color = GaldavioColors.textPrimary)
        // An attachment is only announced as text; the image itself is not loaded here.
        if (m.attachmentUrl.isNotBlank()) Text("Screenshot attached", fontSize = 12.sp, color = GaldavioColors.primaryBlue)
    }
}

@Composable
private fun ReplyPlaceholder() { Text("Write a reply") }

@Composable
private fun CloseTicketLabel() { Text("Close ticket") }

@Composable
private fun SendReplyLabel() { Text("Send") }
