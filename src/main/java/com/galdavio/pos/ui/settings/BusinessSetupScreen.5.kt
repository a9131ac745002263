package com.galdavio.pos.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galdavio.pos.data.remote.PaymentSettings
import com.galdavio.pos.ui.components.shareText

/** Pull config from the built-in cloud source. */
@Composable
private fun TalkToCloudCard(vm: BusinessSetupViewModel) {
    val res by vm.cloudResult.collectAsState()
    SectionCard("Acme cloud") {
        Button(onClick = { vm.talkToCloud() }, modifier = Modifier.fillMaxWidth()) {
            Text("Talk to Cloud — pull config from Acme")
        }
        // Nothing is shown until the cloud call produces a result message.
        res?.let { Spacer(Modifier.height(8.dp)); Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Payments → WhatsApp automation. */
@Composable
private fun PaymentsForm(vm: BusinessSetupViewModel, ps: PaymentSettings) {
    val gw = ps.gateway
    // The form fields are seeded from ps only on first composition. remember has no key, so a
    // later PaymentSettings (for example after saving or a cloud pull) does not reset them while
    // this composable stays on screen.
    var provider by remember { mutableStateOf(gw.provider ?: "razorpay") }
    var keyId    by remember { mutableStateOf(gw.keyId ?: "") }
    // Secret fields never show the stored value. They start empty, and only a typed value is sent.
    var secret   by remember { mutableStateOf("") }          // blank = keep stored
    var hook     by remember { mutableStateOf("") }          // blank = keep stored
    // A missing gateway flag defaults to accepting payments. The messaging flag below defaults to
    // off.
    var active   by remember { mutableStateOf(gw.isActive ?: true) }

    // The messaging section may be null; every read falls back to a default.
    val ms = ps.messaging
    var waProvider by remember { mutableStateOf(ms?.provider ?: "wati") }
    var phoneId    by remember { mutableStateOf(ms?.phoneNumberId ?: "") }
    var token      by remember { mutableStateOf("") }        // blank = keep stored
    var template   by remember {
        mutableStateOf(ms?.reminderTemplate ?: "invoice_reminder")
    }
    var auto     by remember { mutableStateOf(ms?.autoReminders ?: true) }
    // Day counts are edited as text and only parsed on save. A missing messaging section shows 7.
    var after    by remember { mutableStateOf((ms?.remindAfterDays ?: 7).toString()) }
    var repeat   by remember { mutableStateOf((ms?.repeatEveryDays ?: 7).toString()) }
    var waActive by remember { mutableStateOf(ms?.isActive ?: false) }

    val context = LocalContext.current

    OutlinedTextField(
        provider,
        {
            provider = it
        },
        label = { Text("Provider") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )

    OutlinedTextField(
        keyId,
        {
            keyId = it
        },
        label = { Text("Key ID") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )

    OutlinedTextField(
        secret,
        {
            secret = it
        },
        label = { Text("Key secret (leave blank to keep)") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )

    OutlinedTextField(
        hook,
        {
            hook = it
        },
        label = { Text("Webhook secret (blank = keep)") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
    )

    SwitchRow(
        "Accept payments",
        active
    ) {
        active = it
    }

    PrimaryButtonPill(
        text = "Save payments",
        modifier = Modifier.fillMaxWidth(),
        onClick = {
            vm.savePayments(
                mapOf(
                    "gateway" to buildMap<String, Any?> {
                        put("provider", provider)
                        put("key_id", keyId)
                        put("is_active", active)
                        // A blank secret leaves the key out of the map, so the stored value stays.
                        // A whitespace-only entry counts as blank, and this form can't clear a
                        // stored secret.
                        if (secret.isNotBlank()) {
                            put("key_secret", secret)
                        }
                        if (hook.isNotBlank()) {
                            put("webhook_secret", hook)
                        }
                    },
                    "messaging" to buildMap<String, Any?> {
                        put("provider", waProvider)
                        put("phone_number_id", phoneId)
                        put("reminder_template", template)
                        put("auto_reminders", auto)
                        // Unparsable text falls back to 7, which is the same default as the
                        // field's initial value. "", "abc" and "10 " all send 7, while "-3" is
                        // sent as -3. Keep this fallback in step with the default above.
                        put("remind_after_days", after.toIntOrNull() ?: 7)
                        put("repeat_every_days", repeat.toIntOrNull() ?: 7)
                        put("is_active", waActive)
                        // The token follows the same rule: it is sent only when non-blank,
                        // otherwise the stored token is kept.
                        if (token.isNotBlank()) {
                            put("access_token", token)
                        }
                    },
                ),
            )
        },
    )

    // Webhook URL to register at the payment gateway, with a share action.
    if (!ps.gateway.webhookUrl.isNullOrBlank()) {
        Spacer(Modifier.height(8.dp))
        Text("Your Razorpay webhook URL", style = MaterialTheme.typography.bodySmall)
        Text(ps.gateway.webhookUrl, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { shareText(context, ps.gateway.webhookUrl) }) { Text("Share") }
        }
        // The secret typed into Razorpay must match the webhook secret saved here.
        Text(
            "Add this URL in Razorpay Dashboard → Webhooks → Add New Webhook. " +
                "Tick the payment_link.paid and refund.processed events, enter the " +
                "Webhook Secret you set in the field above, save, then create a TEST " +
                "payment link — the invoice shows Paid in the app within seconds.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    SectionCard("WhatsApp reminders") {
        OutlinedTextField(
            waProvider,
            {
                waProvider = it
            },
            label = { Text("Provider") },
            placeholder = { Text("wati / gupshup / …") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            phoneId,
            {
                phoneId = it
            },
            label = { Text("Phone number ID") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            template,
            {
                template = it
            },
            label = { Text("Reminder template key") },
            placeholder = { Text("invoice_reminder") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        SwitchRow("Auto reminders", auto) { auto = it }
        OutlinedTextField(
            after,
            {
                after = it
            },
            label = { Text("First reminder after (days)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            repeat,
            {
                repeat = it
            },
            label = { Text("Repeat every (days)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        OutlinedTextField(
            token,
            {
                token = it
            },
            label = { Text("Access token (blank = keep)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        SwitchRow(
            "Send WhatsApp reminders",
            waActive
        ) {
            waActive = it
        }
    }
}
