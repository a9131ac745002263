package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.remote.OpenBillDto
import com.galdavio.pos.data.remote.OpenCreditDto
import com.galdavio.pos.data.remote.PartyDetailDto
import com.galdavio.pos.data.remote.PartyStatementEntryDto

/** A loaded party statement: the party, its ledger entries and header metrics. */
data class PartyPage(
    val party: PartyDetailDto,
    val entries: List<PartyStatementEntryDto>,
    val opening: Double,
    val openBills: List<OpenBillDto>,
    val creditDays: Int = 0,
    val onAccount: Double = 0.0,
    val credits: List<OpenCreditDto> = emptyList(),
    val closing: Double? = null,
    val totalDebit: Double? = null,
    val totalCredit: Double? = null,
)
