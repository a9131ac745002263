package com.galdavio.pos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.components.TextLine
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
private fun EInvoiceForm(current: Map<String, Any?>, owner: Boolean, vm: BusinessSetupViewModel) {
    val e = current
    // Direct-API fields: the IRN is generated from the bill (no file upload).
    // Secrets start empty and are only sent when typed in.
    var baseUrl by remember(e) { mutableStateOf(e["base_url"]?.toString() ?: "https://einv-apisandbox.nic.in") }
    var clientId by remember(e) { mutableStateOf(e["client_id"]?.toString() ?: "") }
    // Unlike the fields above, the secrets are not keyed on e, so a new current map leaves
    // anything typed here in place.
    var clientSecret by remember { mutableStateOf("") }
    var apiUser by remember(e) { mutableStateOf(e["api_username"]?.toString() ?: "") }
    var apiPass by remember { mutableStateOf("") }
    var nicKey by remember { mutableStateOf("") }
    // Only a Boolean true turns the switch on; a missing value or the string "true" leaves it off.
    var useApi by remember(e) { mutableStateOf(e["is_active"] == true) }
    Text(
        "Get the IRN from the bill instead of uploading files. Needs API access on the e-invoice portal (through your GSP) and the GSP's client id and address.",
        color = GaldavioColors.textSecondary, fontSize = 12.sp,
    )
    // Trimming on every keystroke keeps stray spaces out of ids and addresses; secrets and the key
    // stay as typed, since PEM text spans lines.
    TextLine(baseUrl, { baseUrl = it.trim() }, "API address (GSP / NIC)")
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TextLine(clientId, { clientId = it.trim() }, "Client id", Modifier.weight(1f))
        // Any stored value follows the label; with none, trim drops the trailing space, so "Client
        // secret " becomes "Client secret".
        TextLine(clientSecret, { clientSecret = it }, "Client secret ${e["client_secret"] ?: ""}".trim(), Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TextLine(apiUser, { apiUser = it.trim() }, "API user name", Modifier.weight(1f))
        TextLine(apiPass, { apiPass = it }, "API password ${e["api_password"] ?: ""}".trim(), Modifier.weight(1f))
    }
    OutlinedTextField(
        nicKey, { nicKey = it },
        Modifier.fillMaxWidth().heightIn(min = 80.dp),
        label = {
            Text(
                if (e["nic_public_key"] == "set") "NIC public key (saved; paste to replace)" else "NIC public key (PEM)"
            )
        },
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(useApi, { useApi = it }, enabled = owner)
        Spacer(Modifier.width(8.dp))
        Text("Use the API")
    }
    // All seven keys are always sent; untouched secret fields go as empty strings.
    Button(
        onClick = {
            vm.saveEInvoiceApi(
                mapOf(
                    "base_url" to baseUrl, "client_id" to clientId,
                    "client_secret" to clientSecret,
                    "api_username" to apiUser, "api_password" to apiPass,
                    "nic_public_key" to nicKey, "is_active" to useApi,
                ),
            )
        },
        enabled = owner && !vm.loading,
        shape = RoundedCornerShape(10.dp),
    ) { Text("Save API connection") }
}
