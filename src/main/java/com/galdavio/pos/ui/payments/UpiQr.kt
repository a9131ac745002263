/*
 * Shows a screen that loads the shop's bank accounts and their UPI IDs, picks one, and draws a
 * payment QR on the device from a UPI link built from that ID, the shop's name and an optional
 * amount and note. The loaded accounts flow into the chosen account, then into the link, then into
 * a bitmap remembered per link; the same link is redrawn into a PNG card for sharing. Amount and
 * note reach the link only after typing pauses, while the amount limit check reads the raw field.
 * Users with certain roles can set or change the ID, and the saved response replaces the loaded
 * data. An editing flag, shared by the form and the preview, hides the QR during that edit.
 */
package com.galdavio.pos.ui.payments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.UpiAccountDto
import com.galdavio.pos.data.remote.UpiAccountsDto
import com.galdavio.pos.data.remote.problem
import com.galdavio.pos.data.store.SignedIn
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.components.isWideScreen
import com.galdavio.pos.ui.components.shareBytes
import com.galdavio.pos.ui.i18n.Lang
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.UpiLink
import com.galdavio.pos.util.formatIndianCurrencyDecimal
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// UPI QR: the shop's UPI QR, built on this device from the UPI ID, an optional
// amount, note and reference, and the shop's name.

private val UPI_ID = Regex("""^[A-Za-z0-9._-]{2,256}@[A-Za-z][A-Za-z0-9]{1,64}$""")


/**
 * Holds all screen state itself. Each recomposition recomputes the account, link and limit check
 * from that state, and the QR bitmap is rebuilt only when the link string changes.
 */
@Composable
fun UpiQrScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // Remembered so the client is created once while the screen stays in composition.
    val api = remember { ApiClient.growth() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means no successful load yet; together with loadError it tells the loading, failed and
    // ready states apart.
    val data = remember { mutableStateOf<UpiAccountsDto?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // The ledgerId the user picked from the account list; null until they pick one.
    val ledger = remember { mutableStateOf<String?>(null) }
    val amount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // The amount and note acted on only once typing pauses (300 ms), so a fast
    // typist doesn't rebuild the QR on every key.
    val shown = remember { mutableStateOf("" to "") }
    // Whether the UPI ID is being set or changed.
    val editing = remember { mutableStateOf(false) }
    // Re-read on every recomposition; only these three exact, case-sensitive role strings see the
    // set and change controls.
    val canSet = SignedIn.role in listOf("OWNER", "MANAGER", "ACCOUNTANT")

    // Clears the old error first, so a retry shows the loading rows or the previous data instead
    // of the stale error. A non-success response stores the text from problem(r), and any thrown
    // exception stores a fixed message.
    fun load() = scope.launch {
        loadError.value = null
        try {
            val r = api.upiAccounts()
            if (r.isSuccessful) data.value = r.body() else loadError.value = problem(r)
        } catch (e: Exception) { loadError.value = "Can't reach the server." }
    }
    // The Unit key makes this run once, when the screen enters composition.
    LaunchedEffect(Unit) { load() }

    val accounts = data.value?.accounts ?: emptyList()
    // Prefers the picked ledger, then the first account with a UPI ID, then the first account. For
    // example, with [A without an ID, B with one] and nothing picked, B is chosen. An empty list
    // gives null.
    val account = accounts.firstOrNull { it.ledgerId == ledger.value }
        ?: accounts.firstOrNull { it.upiId.isNotBlank() } ?: accounts.firstOrNull()

    // Let typing settle before the QR follows.
    LaunchedEffect(amount.value, note.value) {
        // Each change to amount or note restarts this effect and cancels the pending delay. Typing
        // "1", "5", "0" within 300 ms therefore updates shown once, to "150".
        delay(300); shown.value = amount.value to note.value
    }
    // Built from the settled amount; a blank, unparsable, zero or negative value gives null,
    // meaning an open-amount QR. The 10 lakh check below reads the raw field, so its error appears
    // without the delay.
    val rupees = shown.value.first.toDoubleOrNull()?.takeIf { it > 0 }
    // UPI's per-payment limit, in rupees.
    val tooBig = (amount.value.toDoubleOrNull() ?: 0.0) > 1e6
    // Built once, so the fallback reference stays the same across recompositions.
    val manualRef = remember { "Q" + UUID.randomUUID().toString().replace("-", "").take(8).uppercase() }
    // No link unless the account has a non-blank ID. With no amount and a blank note, the shop
    // name becomes the note and no ref is sent. With amount "250" and a blank note, the note is
    // empty and ref falls back to manualRef, as it also does when cleanRef leaves nothing of the
    // note.
    val link = account?.upiId?.takeIf { it.isNotBlank() }?.let { id ->
        UpiLink.build(
            pa = id,
            pn = data.value?.shopName.orEmpty(),
            am = rupees,
            note = shown.value.second.ifBlank { if (rupees == null) (data.value?.shopName.orEmpty()) else "" },
            ref = if (rupees != null) UpiLink.cleanRef(shown.value.second).ifEmpty { manualRef } else null,
        )
    }
    // qr is null when there is no link or when qrBitmap returns null for it.
    val qr = remember(link) { link?.let { qrBitmap(it, 720) } }

    // The header always shows; below it, the first of these holds and stops the column: load
    // error, still loading, no account.
    Column(modifier.background(GaldavioColors.background)) {
        Row(
            Modifier.fillMaxWidth().background(GaldavioColors.surface)
                .padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Text("UPI QR", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }

        loadError.value?.let {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ErrorLine(it)
                OutlinedButton(onClick = { load() }) { Text("Retry") }
            }
            // Ends the Column lambda here, so nothing below the error is composed.
            return@Column
        }
        val d = data.value
        // No data and no error means a request is in flight, so four placeholder rows are shown.
        if (d == null) { LoadingRows(4, Modifier.padding(12.dp)); return@Column }

        if (account == null) {
            // No account to pay into yet.
            Text(
                "Add your bank account first: More → Accounts → Opening balances.",
                Modifier.padding(16.dp), color = GaldavioColors.textSecondary, fontSize = 14.sp,
            )
            return@Column
        }

        val hasUpi = account.upiId.isNotBlank()

        // Kept as a lambda so the same controls fit both the wide and narrow layouts. It shows one
        // of three modes: QR controls, the ID editor for allowed roles, or a notice for everyone
        // else.
        val form: @Composable ColumnScope.() -> Unit = {
            if (hasUpi && !editing.value)
                Text("Leave the amount blank for the counter QR, where the customer types what they pay. Money comes straight to your bank; take it on the bill as usual.",
                    color = GaldavioColors.textTertiary, fontSize = 13.sp)

            if (accounts.size > 1) SelectField("Bank account", accounts.map {
                // The subtitle shows the account's UPI ID, or a prompt when it has none. Picking
                // an account also ends editing, so an edit in progress doesn't carry over.
                SelectOption(it.ledgerId, it.name,
                    if (it.upiId.isBlank()) Lang.tr("No UPI ID yet") else it.upiId)
            }, account.ledgerId, { ledger.value = it; editing.value = false }, Modifier.fillMaxWidth())

            if (hasUpi && !editing.value) {
                NumberField(amount.value, { amount.value = it }, "Amount ₹ (optional)",
                    Modifier.fillMaxWidth())
                // 1e6 rupees is ₹10,00,000 in Indian digit grouping.
                if (tooBig) ErrorLine("UPI takes up to ₹10,00,000 at a time.")
                // Input over 40 characters is rejected whole: a 41-character paste leaves the
                // field as it was.
                OutlinedTextField(note.value, { if (it.length <= 40) note.value = it },
                    label = { Text("Note (e.g. INV-104) (optional)") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Enabled only when a QR exists and the amount is within the limit. The card
                    // is drawn from the settled note and rupees, so it matches the link. The
                    // quality value 100 has no effect for PNG, which is lossless.
                    Button(enabled = qr != null && !tooBig, onClick = {
                        if (link == null) return@Button
                        val image = qrCard(context, link, data.value?.shopName ?: "", account.upiId, rupees, shown.value.second)
                        val bytes = ByteArrayOutputStream().also {
                            image.compress(Bitmap.CompressFormat.PNG, 100, it)
                        }.toByteArray()
                        shareBytes(context, bytes, "upi-qr.png", "image/png", Lang.tr("Share the QR"))
                    }, modifier = Modifier.weight(1f)) { Text("Share QR") }
                    // Copies the chosen account's ID, not anything from the QR link.
                    OutlinedButton({
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("UPI ID", account.upiId))
                        Toast.makeText(context, Lang.tr("UPI ID copied."), Toast.LENGTH_SHORT).show()
                    }, modifier = Modifier.weight(1f)) { Text("Copy ID") }
                }
                if (canSet)
                    TextButton({ editing.value = true },
                        contentPadding = PaddingValues(0.dp)) { Text("Change the UPI ID") }
            } else if (canSet) {
                // change is true when an ID already exists, which adds Cancel. onSaved replaces
                // the whole loaded data with the response and leaves edit mode.
                SetUpiId(account, change = hasUpi,
                    onCancel = { editing.value = false },
                    onSaved = { data.value = it; editing.value = false })
            } else {
                Text("${account.name} has no UPI ID yet. Ask the owner to add it here.",
                    color = GaldavioColors.textSecondary, fontSize = 14.sp)
            }
        }

        // Hidden while editing or over the limit; otherwise it shows whenever a QR bitmap exists.
        val show: @Composable () -> Unit = {
            if (qr != null && !editing.value && !tooBig)
                Surface(Modifier, shape = RoundedCornerShape(16.dp), color = Color.White,
                    border = BorderStroke(1.dp, GaldavioColors.border)
                ) { QrCardContent(qr, rupees, account, shown, d) }
        }

        // Wide: form on the left, capped at 520 dp, with a 340 dp preview on the right. Narrow:
        // preview on top, form below it.
        if (isWideScreen()) {
            Row(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f, fill = false).widthIn(max = 520.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) { form() }
                Box(Modifier.width(340.dp), contentAlignment = Alignment.TopStart) {
                    show()
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                show()
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    form()
                }
            }
        }
    }
}

/**
 * On-screen twin of qrCard, with its lines in the same order. It reads shown.value itself, so a
 * settled note change recomposes this card.
 */
@Composable
private fun QrCardContent(
    qr: Bitmap,
    rupees: Double?,
    account: UpiAccountDto,
    shown: MutableState<Pair<String, String>>,
    d: UpiAccountsDto,
) {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A shop with no name gets an empty title line instead of a crash.
        Text(d.shopName ?: "", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text("SCAN TO PAY", fontSize = 12.sp, letterSpacing = 1.5.sp,
            color = GaldavioColors.textSecondary, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        Image(qr.asImageBitmap(), "UPI QR", Modifier.size(260.dp))
        Spacer(Modifier.height(10.dp))
        // Like the link, the amount line follows the settled amount.
        if (rupees != null)
            Text(formatIndianCurrencyDecimal(rupees), fontSize = 26.sp, fontWeight = FontWeight.Bold)
        if (shown.value.second.isNotBlank())
            Text(shown.value.second.trim(), fontSize = 15.sp, color = GaldavioColors.textSecondary)
        Spacer(Modifier.height(2.dp))
        Text(account.upiId, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        Text("Any UPI app: Google Pay, PhonePe, Paytm, BHIM or your bank's",
            fontSize = 11.sp, color = GaldavioColors.textTertiary)
    }
}

/**
 * Checks the draft against UPI_ID before any request. busy disables the button from the click
 * until saveUpiId, which is handed the draft, error and busy states, changes it.
 */
@Composable
private fun SetUpiId(
    account: UpiAccountDto,
    change: Boolean,
    onCancel: () -> Unit,
    onSaved: (UpiAccountsDto) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on ledgerId, so switching accounts resets the draft to that account's stored ID and
    // clears the error; busy isn't keyed.
    val value = remember(account.ledgerId) { mutableStateOf(account.upiId) }
    val busy = remember { mutableStateOf(false) }
    val error = remember(account.ledgerId) { mutableStateOf<String?>(null) }

    if (!change) Text("Add the UPI ID money for ${account.name} comes to. It's in your UPI app under your profile or bank account.",
        color = GaldavioColors.textSecondary, fontSize = 14.sp)
    // Trimming on every edit strips leading and trailing whitespace, including from pasted text;
    // spaces inside the text are kept.
    OutlinedTextField(value.value, { value.value = it.trim() },
        label = { Text("UPI ID for ${account.name}") },
        placeholder = { Text("shopname@okhdfcbank") }, singleLine = true,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email),
        modifier = Modifier.fillMaxWidth())
    ErrorLine(error.value)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Button(enabled = !busy.value, onClick = {
            if (!UPI_ID.matches(value.value)) {
                // "9876543210@ybl" passes. "shop@1bank" fails because the part after @ must start
                // with a letter, followed by 1–64 letters or digits.
                error.value = Lang.tr("A UPI ID looks like shopname@okhdfcbank or 9876543210@ybl."); return@Button
            }
            busy.value = true; error.value = null
            scope.launch { saveUpiId(account, onSaved, value, error, busy) }
        }) { Text(if (busy.value) "Saving…" else "Save UPI ID") }
        // Cancel appears only when changing an existing ID; a first-time setup has no other mode
        // to go back to.
        if (change) OutlinedButton(onCancel) { Text("Cancel") }
    }
}

/**
 * The shareable card: the shop's name, the QR and the lines below it, drawn on white.
 */
private fun qrCard(
    context: android.content.Context,
    link: String,
    shop: String,
    upiId: String,
    rupees: Double?,
    note: String,
): Bitmap {
    // Card width in pixels; the 720 px QR is centred at x = (900 − 720) / 2 = 90.
    val w = 900
    // Called only from the share button, which is enabled only when the on-screen QR for this same
    // link was produced.
    val qr = qrBitmap(link, 720)!!
    // Measure everything below the QR first so the card is exactly as tall as its contents.
    val lines = buildList {
        // Each entry holds text, text size in px and boldness; building them first lets the height
        // be known before the bitmap is created.
        if (rupees != null) add(Triple(formatIndianCurrencyDecimal(rupees), 64f, true))
        if (note.isNotBlank()) add(Triple(note.trim(), 36f, false))
        add(Triple(upiId, 38f, true))
        add(Triple(Lang.tr("Any UPI app: Google Pay, PhonePe, Paytm, BHIM or your bank's"), 26f, false))
    }
    // Each line takes 1.2 × size above its baseline plus 0.4 × size after it, for 1.6 × size in
    // all, truncated per line. Amount, ID and footer give 102 + 60 + 41 = 203.
    val below = lines.sumOf { (1.6f * it.second).toInt() }
    // With those three lines the card is 930 + 203 + 80 = 1213 px tall.
    val h = 930 + below + 80
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    // A new ARGB_8888 bitmap starts transparent, so it is filled white first.
    c.drawColor(0xFFFFFFFF.toInt())

    // Baselines: the shop name sits at 112 and the label at 172. The QR's top edge is at 202, and
    // the lines below start from 952.
    var y = 112f
    // Text is centred on x = w/2 because paint sets CENTER alignment; the name is cut to 32
    // characters.
    c.drawText(shop.take(32), w / 2f, y, paint(52f, bold = true)); y += 60f
    // letterSpacing is in ems, so 0.12 adds 3.6 px at size 30.
    val scan = paint(30f, bold = true, color = 0xFF57544E.toInt()).apply { letterSpacing = 0.12f }
    c.drawText(Lang.tr("Scan to pay").uppercase(), w / 2f, y, scan); y += 30f
    c.drawBitmap(qr, (w - 720) / 2f, y, null); y += 720 + 30

    for ((text, size, bold) in lines) {
        y += size * 1.2f
        // Bold lines are dark and the rest grey, as on the screen card.
        c.drawText(text, w / 2f, y, paint(size, bold, if (bold) 0xFF1C1B19.toInt() else 0xFF57544E.toInt()))
        y += size * 0.4f
    }
    return out
}

/**
 * Makes a fresh anti-aliased, centre-aligned Paint on each call, with the default typeface in bold
 * or normal weight.
 */
private fun paint(size: Float, bold: Boolean, color: Int = 0xFF1C1B19.toInt()) =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = size; this.color = color
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
