/*
 * Renders the header item of a ledger list: the nature, group and party filter fields, plus a row
 * with a hide-zero-balances checkbox and a count of the ledgers shown. All state comes in through
 * the constructor as MutableState objects, and the fields write straight into them, so whoever
 * holds those states sees each change.
 */
package com.galdavio.pos.ui.accounts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galdavio.pos.data.remote.LedgerDto
import com.galdavio.pos.ui.components.SelectOption
import com.galdavio.pos.ui.i18n.Text
import com.galdavio.pos.ui.theme.GaldavioColors

/**
 * Reads and writes the caller's state holders but never creates them; shown is only read, for its
 * size.
 */
internal class LedgerItemContent(
    private val wide: Boolean,
    private val natureState: MutableState<String>,
    private val groupOptions: List<SelectOption<String>>,
    private val groupIdState: MutableState<String>,
    private val partiesState: MutableState<String>,
    private val showFiltersState: MutableState<Boolean>,
    private val hideZeroState: MutableState<Boolean>,
    private val shown: List<LedgerDto>,
) {
    /**
     * As an extension operator on LazyItemScope, this can only be called inside a lazy list item's
     * content.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Filter fields, laid out in a row when wide or stacked when the filters are expanded
            val nature: @Composable (Modifier) -> Unit = { modifier ->
                NatureFilterField(natureState, modifier)
            }
            // Each field is wrapped in a lambda that takes a Modifier, so one definition serves
            // both the weighted row and the full-width stack.
            val group: @Composable (Modifier) -> Unit = { modifier ->
                GroupFilterField(groupOptions, groupIdState, modifier)
            }
            val parties: @Composable (Modifier) -> Unit = { modifier ->
                PartyFilterField(partiesState, modifier)
            }
            // Wide layouts ignore showFiltersState. When not wide and the flag is false, no filter
            // field is drawn.
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Equal weights of 1f give each of the three fields a third of the row's
                    // width.
                    nature(Modifier.weight(weight = 1f))
                    group(Modifier.weight(weight = 1f))
                    parties(Modifier.weight(weight = 1f))
                }
            } else if (showFiltersState.value) {
                nature(Modifier.fillMaxWidth())
                group(Modifier.fillMaxWidth())
                parties(Modifier.fillMaxWidth())
            }
            // A tap anywhere on the row flips hideZeroState.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { hideZeroState.value = !hideZeroState.value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox's own callback sets the value it is given rather than flipping it.
                Checkbox(checked = hideZeroState.value, onCheckedChange = { hideZeroState.value = it })
                Text(text = "Hide zero balances", color = GaldavioColors.textPrimary, fontSize = 14.sp)
                Spacer(modifier = Modifier.weight(weight = 1f))
                // For example, a shown list of 3 entries reads "3 ledgers".
                Text(text = "${shown.size} ledgers", color = GaldavioColors.textTertiary, fontSize = 12.sp)
            }
        }
    }
}
