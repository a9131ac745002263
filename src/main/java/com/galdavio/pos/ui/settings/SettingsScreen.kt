package com.galdavio.pos.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.LanguagePicker
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.printer.PrinterSettingsDialog
import com.galdavio.pos.ui.theme.GaldavioColors

/** Hardware & POS settings: the printer, how bills print, the shop's details and the language. */
@Composable
fun SettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The open dialog: "printer", "printing" or "shop".
    var open by remember { mutableStateOf<String?>(null) }
    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        ScreenHeader("Hardware & POS Settings", onBack)
        Column(
            Modifier.fillMaxSize().pageInsets().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            SettingRow("Receipt printer", "Pair a printer, paper width, auto-print, test print") { open = "printer" }
            SettingRow("Printing", "How bills look on A4 and on the receipt roll") { open = "printing" }
            SettingRow("Shop details", "Name, GST, address and licences on every bill") { open = "shop" }
            SectionLabel("Language")
            LanguagePicker()
        }
    }
    when (open) {
        "printer" -> PrinterSettingsDialog(onDismiss = { open = null })
        "printing" -> PrintSettingsDialog(onDismiss = { open = null })
        "shop" -> ShopProfileDialog(onDismiss = { open = null })
    }
}

@Composable
private fun SettingRow(title: String, subtitle: String, onClick: () -> Unit) {
    Panel(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp)
        Text(subtitle, color = GaldavioColors.textSecondary, fontSize = 12.sp)
    }
}
