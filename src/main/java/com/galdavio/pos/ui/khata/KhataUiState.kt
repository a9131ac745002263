package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.remote.PartyDetailDto
import com.galdavio.pos.data.remote.PartyDueDto

/** UI state for the Khata customer + supplier ledger and its statement period. */
data class KhataUiState(
    val query: String = "",
    val filter: KhataFilter = KhataFilter.ALL,
    val dues: Map<String, PartyDueDto> = emptyMap(),

    /** Selected party id (null = nothing selected). */
    val partyId: String? = null,
    /** Rich detail page for the selected party. */
    val page: PartyPage? = null,
    val loading: Boolean = false,

    // Statement period — financial-year-to-date by default.
    val stPreset: com.galdavio.pos.ui.components.PeriodPreset = com.galdavio.pos.ui.components.PeriodPreset.THIS_YEAR,
    val stFrom: String = com.galdavio.pos.ui.accounts.AccountDates.financialYearStart(),
    val stTo: String = com.galdavio.pos.ui.accounts.AccountDates.today(),
    val statementLoading: Boolean = false,

    /** Whether the money-in/out dialog is open. */
    val showMoney: Boolean = false,
    val moneyAmount: String? = null,

    val editing: PartyDetailDto? = null,
    val adding: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
