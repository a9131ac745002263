package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.data.remote.SettlementsDto
import com.galdavio.pos.ui.components.ErrorLine
import com.galdavio.pos.ui.components.LoadingRows
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

@Composable
private fun SettlementsView(vm: CloudViewModel, onDismiss: () -> Unit) {
    var reload by remember { mutableIntStateOf(0) }
    var waiting by remember { mutableStateOf<SettlementsDto?>(null) }
    var banks by remember { mutableStateOf<List<LedgerDto>>(emptyList()) }
    var error: String? by remember { mutableStateOf(null) }
    var loading by remember { mutableStateOf(true) }
    var clearing by remember { mutableStateOf<Set<String>>(emptySet()) }
    var message by remember { mutableStateOf<String?>(null) }
    // At 600dp or wider the two pots sit side by side; narrower screens stack them.
    val wide = LocalConfiguration.current.screenWidthDp >= 600
    // Keyed on reload, so every increment cancels any running load and starts a new one; Retry and
    // each recorded settlement both go through this.
    LaunchedEffect(reload) {
        // Cleared before each attempt so the Retry button hides while the new load runs.
        error = null
        loading = true
        vm.load(
            forceLoad = {
                waiting = vm.forceLoadSettlements()
                banks = vm.forceLoadBanks()
            }
        ) { error = it }
        // Reached once vm.load returns, whether it ended in data or an error.
        loading = false
    }
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        Row(
            Modifier.fillMaxWidth().background(GaldavioColors.surface).padding(start = 4.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) { Text("\u25C0", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = GaldavioColors.textPrimary) }
            Text("UPI and card settlements", color = GaldavioColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
        HorizontalDivider(color = GaldavioColors.border)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "UPI and card payments wait here until your bank receives them. Record each settlement from your bank statement; the difference is the fee.",
                color = GaldavioColors.textSecondary,
                fontSize = 13.sp,
            )
            ErrorLine(error)
            if (error != null) {
                OutlinedButton(onClick = { reload++ }) { Text("Retry") }
            }
            // Both stay null until a load succeeds, which leaves the card list empty.
            val upi = waiting?.upi
            val card = waiting?.card
            // Skeleton rows show only before the first result arrives; on a later reload the
            // previous cards stay visible while new data loads.
            if (loading && waiting == null) LoadingRows(count = 2)
            // One card per waiting pot; a pot with nothing reported is left out.
            val cards = listOfNotNull(
                upi?.let { Triple("UPI", "UPI", it) },
                card?.let { Triple("CARD", "Card", it) },
            )
            if (wide) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each card gets weight 1f, so the width splits evenly, or one card takes it
                    // all when only one pot is present.
                    cards.forEach { (kind, label, w) ->
                        Box(Modifier.weight(1f)) {
                            // Setting the message also bumps reload, so both pots and bank
                            // balances are fetched again after a settlement is recorded.
                            SettlementCard(kind, label, w, banks, clearing, onMessage = { message = it; reload++ })
                        }
                    }
                }
            } else {
                cards.forEach { (kind, label, w) ->
                    SettlementCard(kind, label, w, banks, clearing, onMessage = { message = it; reload++ })
                }
            }
        }
    }
}
