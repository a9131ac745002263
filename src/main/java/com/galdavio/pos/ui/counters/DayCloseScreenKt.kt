package com.galdavio.pos.ui.counters

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galdavio.pos.ui.components.AccountField
import com.galdavio.pos.ui.components.FigureRow
import com.galdavio.pos.ui.components.FigureList
import com.galdavio.pos.ui.components.Panel
import com.galdavio.pos.ui.components.SectionHeader

// Second step of closing the day: how much cash stays at the till, which bank account gets the
// rest, and the figures that lead to the amount to deposit.
@Composable
private fun FloatStep(keepFloat: String, onFloat: (String) -> Unit, bankId: String, onBank: (String) -> Unit, deposit: Double, atShop: Double, counted: Double, keep: Double) {
    // The field shows the raw keepFloat text, while the figures use keep, a separate number the
    // caller supplies, so both must stay in step.
    Panel {
        SectionHeader("2. Keep a float, deposit the rest")
        // Only digits and the decimal point are passed on.
        OutlinedTextField(keepFloat, { v -> onFloat(v.filter { it.isDigit() || it == '.' }) }, Modifier.fillMaxWidth(), label = { Text("Money to keep at the till for tomorrow") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true, shape = RoundedCornerShape(10.dp))
        AccountField("Deposit to", "BANK", bankId, onBank, placeholder = "Choose bank account")
        // Rows read as a sum, e.g. 50 at the shop + 300 counted − 100 kept = 250 to deposit. The
        // deposit row shows the value passed in and is not checked against the rows.
        FigureList(listOf(
            FigureRow("Cash at the shop (not in drawers)", atShop),
            FigureRow("+ Counted in drawers", counted),
            FigureRow("− Keep for tomorrow", keep),
        ), modifier = Modifier.padding(top = 4.dp), total = FigureRow("= To deposit", deposit), false)
    }
}
