/*
 * Draws the transfers header row: two chips that switch vm.onlyOnTheWay and reload, and a Send
 * stock button pushed to the end.
 */
package com.galdavio.pos.ui.branches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tapping Send stock only calls onSend.
 */
@Composable
internal fun LazyItemScope.TransfersActions(
    vm: BranchesViewModel,
    onSend: () -> Unit,
): Unit = Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The flag is set before loadTransfers so the reload already sees the new filter; because both
    // chips read the same flag, exactly one is selected.
    FilterChip(
        selected = vm.onlyOnTheWay,
        onClick = { vm.onlyOnTheWay = true; vm.loadTransfers() },
        label = { Text("On the way") },
    )
    // Mirrors the first chip with the flag cleared, so tapping All reloads with the on-the-way
    // filter off.
    FilterChip(
        selected = !vm.onlyOnTheWay,
        onClick = { vm.onlyOnTheWay = false; vm.loadTransfers() },
        label = { Text("All") },
    )
    // The weighted spacer takes all leftover width, which pushes the button to the right edge.
    Spacer(Modifier.weight(1f))
    // Sending needs a second branch to send to.
    Button(
        onClick = onSend,
        enabled = vm.branches.size > 1,
        shape = RoundedCornerShape(10.dp),
    ) { Text("Send stock") }
}
