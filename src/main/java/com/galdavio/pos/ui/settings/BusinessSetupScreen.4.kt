package com.galdavio.pos.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.data.remote.PaymentSettings
import com.galdavio.pos.ui.components.NumberField
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
private fun PaymentsForm(ps: PaymentSettings, owner: Boolean, vm: BusinessSetupViewModel) {
    val context = LocalContext.current
    // The fields below are remembered without keys, so they take values from ps only on first
    // composition. A later ps does not overwrite edits in progress.
    val g = ps.gateway
    val m = ps.messaging
    // Payment gateway.
    var provider by remember { mutableStateOf(g.provider) }
    var keyId by remember { mutableStateOf(g.keyId) }
    // Secrets start empty, so the field holds only a newly typed value. The stored value from ps
    // is never put into the field.
    var keySecret by remember { mutableStateOf("") }
    var webhookSecret by remember { mutableStateOf("") }
    var active by remember { mutableStateOf(g.isActive) }
    Text(
        "Your own gateway account, so money goes straight to you. " +
            "Customers scan a QR for the exact bill and it confirms by itself; dues get a pay link.",
        color = GaldavioColors.textSecondary, fontSize = 12.sp,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        FilterChip(
            selected = provider == "RAZORPAY",
            onClick = { provider = "RAZORPAY" },
            label = { Text("Razorpay") },
        )
        FilterChip(
            selected = provider == "FAKE",
            onClick = { provider = "FAKE" },
            label = { Text("No-op (dev)") },
        )
    }
    if (provider == "RAZORPAY") {
        TextLine(keyId, { keyId = it.trim() }, "Key id (rzp_live_…)")
        // The stored secret appears in the label instead. When it is blank, trim drops the
        // trailing space and leaves just "Key secret".
        TextLine(
            keySecret,
            { keySecret = it },
            ("Key secret " + (if (g.keySecret.isBlank()) "" else g.keySecret)).trim(),
        )
        TextLine(
            webhookSecret,
            { webhookSecret = it },
            ("Webhook secret " + g.webhookSecret).trim(),
        )
        Text(
            "In Razorpay → Webhooks, add ${g.webhookUrl} for qr_code.credited " +
                "and payment_link.paid.",
            color = GaldavioColors.textTertiary, fontSize = 12.sp,
        )
        // Keyed on ps because the copied webhook URL comes from g, which comes from ps.
        val onTest = remember(context, ps) {
            {
                // The safe cast means a missing clipboard service skips the copy, but the toast
                // still shows.
                val clip = ClipData.newPlainText("webhook", g.webhookUrl)
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                    ?.setPrimaryClip(clip)
                Toast.makeText(
                    context,
                    "Webhook URL copied. Save the secret above, then paste them in Razorpay → " +
                        "Webhooks and tick qr_code.credited, payment_link.paid, refund.processed. " +
                        "Razorpay's 'Send Test Webhook' button proves the whole loop.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        TextButton(onClick = onTest) { Text("Webhook setup instructions") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the owner can flip these switches. The chips and text fields are not gated.
        Switch(checked = active, onCheckedChange = { active = it }, enabled = owner)
        Spacer(Modifier.width(8.dp))
        Text("Online payments on")
    }
    // WhatsApp reminders.
    var waProvider by remember { mutableStateOf(m.provider) }
    var phoneId by remember { mutableStateOf(m.phoneNumberId) }
    var token by remember { mutableStateOf("") }
    var template by remember { mutableStateOf(m.reminderTemplate) }
    var auto by remember { mutableStateOf(m.autoReminders) }
    var after by remember { mutableStateOf(m.remindAfterDays.toString()) }
    var repeat by remember { mutableStateOf(m.repeatEveryDays.toString()) }
    var waActive by remember { mutableStateOf(m.isActive) }
    SectionLabel("WhatsApp reminders")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        FilterChip(
            selected = waProvider == "WHATSAPP",
            onClick = { waProvider = "WHATSAPP" },
            label = { Text("WhatsApp") },
        )
        FilterChip(
            selected = waProvider == "FAKE",
            onClick = { waProvider = "FAKE" },
            label = { Text("No-op (dev)") },
        )
    }
    // Hiding these fields keeps their remembered state. Switching to FAKE and back restores what
    // was typed, and save sends these values whatever the provider.
    if (waProvider == "WHATSAPP") {
        TextLine(phoneId, { phoneId = it.trim() }, "Phone number ID (Meta)")
        TextLine(token, { token = it }, ("Access token " + m.accessToken).trim())
        TextLine(template, { template = it.trim() }, "Approved template name")
        Text(
            "Template body: Dear {{1}}, your balance with {{3}} is ₹{{2}}. Pay here: {{4}}",
            color = GaldavioColors.textTertiary, fontSize = 12.sp,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = waActive, onCheckedChange = { waActive = it }, enabled = owner)
        Spacer(Modifier.width(8.dp))
        Text("WhatsApp on")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = auto, onCheckedChange = { auto = it }, enabled = owner)
        Spacer(Modifier.width(8.dp))
        Text("Remind by itself every morning")
    }
    if (auto) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            NumberField(
                after,
                { after = it },
                "When a bill is (days) old",
                Modifier.weight(1f),
                false,
            )
            NumberField(
                repeat,
                { repeat = it },
                "Again every (days)",
                Modifier.weight(1f),
                false,
            )
        }
    }
    // Keyed only on vm. The delegated vars read their state when clicked, so the saved values are
    // the current ones, not those from when the lambda was made.
    val onSave = remember(vm) {
        {
            // Day counts that fail to parse fall back to a default. For example, an empty or "abc"
            // field saves 5 for remindAfterDays and 7 for repeatEveryDays.
            vm.savePayments(
                provider = provider,
                keyId = keyId,
                keySecret = keySecret,
                webhookSecret = webhookSecret,
                gatewayActive = active,
                messagingProvider = waProvider,
                waPhoneNumberId = phoneId,
                waToken = token,
                waReminderTemplate = template,
                autoReminders = auto,
                remindAfterDays = after.toIntOrNull() ?: 5,
                repeatEveryDays = repeat.toIntOrNull() ?: 7,
                waActive = waActive,
            )
        }
    }
    // Saving needs the owner and stays off while vm.loading is set.
    Button(
        onClick = onSave,
        enabled = owner && !vm.loading,
        shape = RoundedCornerShape(10.dp),
    ) { Text("Save payments") }
}
