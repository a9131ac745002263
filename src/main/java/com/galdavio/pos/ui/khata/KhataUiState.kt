package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.remote.PartyDetailDto
import com.galdavio.pos.data.remote.PartyDueDto

/** UI state for the Khata customer + supplier ledger and its statement period. */
data class KhataUiState(
    val query: String = "",
    val filter: KhataFilter = KhataFilter.ALL,
    val dues: Map<String, PartyDueDto> = emptyMap(),

    /** Selected party id (null = nothing selected). */
    val selectedId: String? = null,
    /** Rich detail page for the selected party. */
    val page: PartyPage? = null,
    val loadingPage: Boolean = false,

    // Statement period — financial-year-to-date by default.
    val stPreset: com.galdavio.pos.ui.components.PeriodPreset = com.galdavio.pos.ui.components.PeriodPreset.THIS_YEAR,
    val stFrom: String = com.galdavio.pos.ui.accounts.AccountDates.financialYearStart(),
    val stTo: String = com.galdavio.pos.ui.accounts.AccountDates.today(),
    val loadingStatement: Boolean = false,

    /** Whether the money-in/out dialog is open. */
    val moneyDialog: Boolean = false,
    val moneyAmount: String? = null,

    val editing: PartyDetailDto? = null,
    val adding: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
