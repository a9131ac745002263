/*
 * Holds the e-invoice screen state as an immutable value, where rows defaults to null, which stays
 * distinct from an empty list.
 */
package com.galdavio.pos.ui.accounts

import com.galdavio.pos.data.remote.EInvoiceRowDto

data class EInvoiceUiState(
    val monthsBack: Int = 0,
    val rows: List<EInvoiceRowDto>? = null,
    val selected: Set<String> = emptySet(),
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val fixing: EInvoiceRowDto? = null,
)
