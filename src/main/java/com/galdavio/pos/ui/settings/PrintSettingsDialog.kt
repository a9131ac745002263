/*
 * A Compose dialog that edits how bills print and the invoice terms, then saves both to the
 * server. The form first shows the cached values from StoreProfile.current. A one-time load then
 * replaces them with the first business returned by the server. Every control writes an updated
 * copy into the `ps` or `terms` state. Save sends both in one PATCH, refreshes StoreProfile, and
 * closes the dialog, while Heading and Check are small layout helpers used by the form.
 */
package com.galdavio.pos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonParser
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.store.PrintSettings
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.components.GaldavioDialog
import com.galdavio.pos.ui.components.GaldavioDialogActions
import com.galdavio.pos.ui.components.SelectField
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors
import kotlinx.coroutines.launch

/**
 * How bills look when printed — on A4 and on the receipt roll.
 */
@Composable
fun PrintSettingsDialog(onDismiss: () -> Unit, onSaved: () -> Unit = {}) {
    val api = remember { ApiClient.service }
    val scope = rememberCoroutineScope()

    // Stays null until the load finds a business. While it is null, canConfirm is false and
    // onConfirm returns at once, so a failed or empty load leaves nothing that can be saved.
    var businessId by remember { mutableStateOf<String?>(null) }
    // Seeded from the cached profile so the form is filled before the network call returns.
    var ps by remember { mutableStateOf(StoreProfile.current.printSettings) }
    var terms by remember { mutableStateOf(StoreProfile.current.invoiceTerms) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Load the business's saved print settings and terms from the server.
    LaunchedEffect(Unit) {
        try {
            // Only the first business in the results is used. A null body or an empty list leaves
            // the cached values and a null businessId, and shows no error.
            val biz = api.getBusinesses().body()?.results?.firstOrNull()
            if (biz != null) {
                businessId = biz.id
                ps = PrintSettings.from(biz.printSettings)
                terms = biz.invoiceTerms
            }
        } catch (_: Exception) {
            // The message appears at the bottom of the scrolling body. Saving stays disabled
            // because businessId was never set.
            error = "Can't reach the server."
        }
    }

    GaldavioDialog(
        title = "Printing",
        onDismiss = onDismiss,
        subtitle = "How your bills look on A4 and on the receipt roll.",
        width = 640.dp,
    ) {
        // Scrollable body above the action row.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val layouts = listOf(
                SelectOption("classic", "Classic", "The usual tax invoice"),
                SelectOption("compact", "Compact", "Denser, fits more lines"),
                SelectOption("modern", "Modern", "Clean, with a colour rule"),
            )
            // Each SelectField gets the current value and a setter. The setter uses copy, so the
            // other print settings are kept.
            SelectField("A4 layout", layouts, ps.layout, { ps = ps.copy(layout = it) }, Modifier.fillMaxWidth())

            val languages = listOf(
                SelectOption("en", "English"),
                SelectOption("hi", "Hindi (हिन्दी)"),
                SelectOption("both", "Both", "Like Total / कुल"),
            )
            SelectField("Language", languages, ps.language, { ps = ps.copy(language = it) }, Modifier.fillMaxWidth())
            Text(
                "Item names and customer names print as you typed them. The receipt roll prints " +
                    "English labels, because most receipt printers can't print Hindi.",
                color = GaldavioColors.textSecondary, fontSize = 12.sp,
            )

            Heading("Columns on the item list")
            // Captured on each recomposition. Each checkbox copies this snapshot with one field
            // changed, and the state write triggers a new recomposition, which captures the
            // updated columns.
            val c = ps.columns
            Check("HSN code", c.hsn) { ps = ps.copy(columns = c.copy(hsn = it)) }
            Check("MRP (prints from the web app)", c.mrp) { ps = ps.copy(columns = c.copy(mrp = it)) }
            Check("Discount", c.discount) { ps = ps.copy(columns = c.copy(discount = it)) }
            Check("Batch and expiry", c.batch) { ps = ps.copy(columns = c.copy(batch = it)) }
            Check("Unit (pcs, kg…)", c.unit) { ps = ps.copy(columns = c.copy(unit = it)) }

            Heading("Signature")
            Check("Show a signature space", ps.signature) { ps = ps.copy(signature = it) }
            // The label field is only shown while the signature is on. Any label already typed
            // stays in ps and is still sent on save.
            if (ps.signature) {
                OutlinedTextField(
                    value = ps.signatureLabel,
                    onValueChange = { ps = ps.copy(signatureLabel = it.take(40)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Signature label") },
                    placeholder = { Text("Authorised signatory") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )
            }

            Heading("Payment details")
            Check("Show the UPI ID on A4 bills", ps.bank) { ps = ps.copy(bank = it) }
            // The QR shows as checked only while the UPI ID is printed, and can be changed only then.
            Check("Show a UPI QR for the amount still to pay", ps.upiQr && ps.bank, enabled = ps.bank) {
                ps = ps.copy(upiQr = it)
            }

            Heading("Terms and footer")
            OutlinedTextField(
                value = terms,
                onValueChange = { terms = it.take(1000) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Terms and conditions") },
                maxLines = 4,
                minLines = 2,
                shape = RoundedCornerShape(10.dp),
            )
            OutlinedTextField(
                value = ps.footerNote,
                onValueChange = { ps = ps.copy(footerNote = it.take(200)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Footer note") },
                placeholder = { Text("Thank you, visit again") },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )

            // Holds either the load failure or the last save failure. It is cleared when a new
            // save starts.
            error?.let { Text(it, color = GaldavioColors.dangerRed, fontSize = 13.sp) }
        }

        // Save is blocked while a request is running, so a second tap cannot send a duplicate
        // PATCH.
        GaldavioDialogActions(
            onCancel = onDismiss,
            confirmLabel = if (saving) "Saving…" else "Save",
            onConfirm = {
                val id = businessId ?: return@GaldavioDialogActions
                saving = true
                error = null
                scope.launch {
                    try {
                        // One request carries both values: the print settings as a map and the
                        // trimmed terms.
                        val res = api.patchBusiness(id, mapOf(
                            "print_settings" to ps.toMap(),
                            "invoice_terms" to terms.trim(),
                        ))
                        if (res.isSuccessful) {
                            // The refresh is awaited before onSaved and onDismiss run, so those
                            // callbacks happen only after it returns.
                            StoreProfile.refresh(api)
                            onSaved()
                            onDismiss()
                        } else {
                            // The error body is read as a JSON object mapping fields to a message
                            // or a list of messages, all joined with spaces. For example,
                            // {"invoice_terms": ["Too long.", "Try again."]} becomes "Too long.
                            // Try again.". Non-JSON text or a nested object throws and falls back
                            // to the status code.
                            val body = res.errorBody()?.string().orEmpty()
                            error = try {
                                JsonParser.parseString(body).asJsonObject
                                    .entrySet().joinToString(" ") { (_, v) ->
                                        if (v.isJsonArray) v.asJsonArray.joinToString(" ") { it.asString }
                                        else v.asString
                                    }
                            } catch (_: Exception) {
                                "Not saved (${res.code()})."
                            }
                        }
                    } catch (_: Exception) {
                        // Covers exceptions from the request and from the refresh. The dialog
                        // stays open, so the user can retry.
                        error = "Can't reach the server — nothing was saved."
                    }
                    // Runs after both success and failure, which re-enables the Save button.
                    saving = false
                }
            },
            canConfirm = !saving && businessId != null,
        )
    }
}

/**
 * A small secondary-coloured label with top padding that separates the groups of settings.
 */
@Composable
private fun Heading(text: String) {
    Text(
        text, modifier = Modifier.padding(top = 6.dp),
        color = GaldavioColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
    )
}

/**
 * A checkbox followed by its label. Only the box itself toggles; tapping the text does nothing.
 */
@Composable
private fun Check(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange, enabled = enabled)
        Text(
            label,
            color = GaldavioColors.textPrimary,
            fontSize = 14.sp,
        )
    }
}
