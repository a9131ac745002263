/*
 * Holds the numbering screen state for a financial year, where loading starts true and the series
 * and branch lists start empty.
 */
package com.galdavio.pos.ui.accounts

import com.galdavio.pos.data.remote.BranchDto
import com.galdavio.pos.data.remote.NumberSeriesDto

data class NumberingUiState(
    val loading: Boolean = true,
    val financialYear: String = "",
    val series: List<NumberSeriesDto> = emptyList(),
    val branches: List<BranchDto> = emptyList(),
    val error: String? = null,
    val message: String? = null,
)
