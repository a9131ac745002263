/*
 * Lays out the hardware and POS settings page as one scrolling column, and opens at most one of
 * three dialogs over it, chosen by a string held in the screen's state. Scanner switches read
 * ScanPrefs and write through its update functions. Appearance choices read ThemePrefs and write
 * through AppearanceSync, and each maps a tab index to an enum entry by position.
 */
package com.galdavio.pos.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdavio.pos.ui.backoffice.SwitchRow
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.ScreenHeader
import com.galdavio.pos.ui.components.SectionLabel
import com.galdavio.pos.ui.components.SegmentedTabs
import com.galdavio.pos.ui.components.pageInsets
import com.galdavio.pos.ui.i18n.LanguagePicker
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.printer.PrinterSettingsDialog
import com.galdavio.pos.ui.scanner.ScanPrefs
import com.galdavio.pos.ui.theme.AppearanceSync
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.ui.theme.PaletteKey
import com.galdavio.pos.ui.theme.TextSize
import com.galdavio.pos.ui.theme.ThemeMode
import com.galdavio.pos.ui.theme.ThemePrefs

/** Hardware & POS settings: the printer, how bills print, the shop's details, the scanner, the look and the language. */
@Composable
fun SettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The open dialog: "printer", "printing" or "shop".
    var open by remember { mutableStateOf<String?>(null) }
    Column(modifier.fillMaxSize().background(GaldavioColors.background)) {
        // The header sits outside the scrolling column, so it stays in place while the rows below
        // scroll.
        ScreenHeader("Hardware & POS Settings", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).pageInsets().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each row only records which dialog to open; the when block after the column composes
            // that dialog.
            SettingRow("Receipt printer", "Pair a printer, paper width, auto-print, test print") { open = "printer" }
            SettingRow("Printing", "How bills look on A4 and on the receipt roll") { open = "printing" }
            SettingRow("Shop details", "Name, GST, address and licences on every bill") { open = "shop" }
            SectionLabel("Scanner")
            Panel {
                // Each switch shows the ScanPrefs value and hands the new value to the matching
                // update function; this screen keeps no copy.
                SwitchRow("Hold a volume key to scan", ScanPrefs.holdVolumeToScan, ScanPrefs::updateHoldVolume)
                SwitchRow("Counter scan", ScanPrefs.counterScan, ScanPrefs::updateCounterScan)
                SwitchRow("Front camera for counter scan", ScanPrefs.frontCamera, ScanPrefs::updateFrontCamera)
            }
            SectionLabel("Appearance")
            // The tabs are built from entries in declaration order, so the current value's ordinal
            // is its tab index and a picked index maps straight back: picking the third tab passes
            // 2 and sets entries[2].
            Choice("Theme", ThemeMode.entries.map { it.key }, ThemePrefs.mode.ordinal) { AppearanceSync.setMode(ThemeMode.entries[it]) }
            Choice("Text size", TextSize.entries.map { it.key }, ThemePrefs.textSize.ordinal) { AppearanceSync.setTextSize(TextSize.entries[it]) }
            Choice("Colours", PaletteKey.entries.map { it.key }, ThemePrefs.palette.ordinal) { AppearanceSync.setPalette(PaletteKey.entries[it]) }
            // With no shop palette stored, the tab of ThemePrefs.palette shows as selected; any
            // pick, even that same one, then sets the shop palette explicitly.
            Choice("Colours for the whole shop", PaletteKey.entries.map { it.key }, (ThemePrefs.shopPalette ?: ThemePrefs.palette).ordinal) {
                AppearanceSync.setShopPalette(PaletteKey.entries[it])
            }
            SectionLabel("Language")
            LanguagePicker()
        }
    }
    // Composed after the column so the dialog draws over the page; null or any other string
    // matches no branch and shows nothing, and each dismiss resets open to null to remove the
    // dialog.
    when (open) {
        "printer" -> PrinterSettingsDialog(onDismiss = { open = null })
        "printing" -> PrintSettingsDialog(onDismiss = { open = null })
        "shop" -> ShopProfileDialog(onDismiss = { open = null })
    }
}

@Composable
private fun SettingRow(title: String, subtitle: String, onClick: () -> Unit) {
    // The clickable modifier covers the whole panel, so a tap on either line opens the dialog.
    Panel(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp)
        Text(subtitle, color = GaldavioColors.textSecondary, fontSize = 12.sp)
    }
}

/** [title] over one tab a choice; the keys show with a capital. */
@Composable
private fun Choice(title: String, keys: List<String>, selected: Int, onPick: (Int) -> Unit) {
    Text(title, color = GaldavioColors.textPrimary, fontSize = 15.sp)
    // Only the labels are capitalised, so "crisp" shows as "Crisp"; onPick still receives the
    // tab's index, and the caller maps it back to the enum.
    SegmentedTabs(keys.map { it.replaceFirstChar(Char::uppercase) }, selected, onPick)
}
