/*
 * Shows a caller-owned date string in a callable "As of" field and writes each edit back into that
 * shared state.
 */
package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.galdavio.pos.ui.accounts.AccountDates
import com.galdavio.pos.ui.components.DateField

internal class StockValuationDateField(private val asOf: MutableState<String>) {
    /**
     * A blank edit is replaced by AccountDates.today(), so clearing the field resets the date
     * instead of leaving it empty.
     */
    @Composable operator fun invoke(m: Modifier) { val v by asOf; DateField("As of", v, { asOf.value = it.ifBlank { AccountDates.today() } }, m) }
}
