package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

// ── GSTR-3B summary ───────────────────────────────────────────────────────

data class Gstr3bResponse(
    @SerializedName("outward_supplies") val outwardSupplies: Gstr3bOutward,
    @SerializedName("eligible_itc") val eligibleItc: Gstr3bItc,
    @SerializedName("net_liability") val netLiability: Gstr3bLiability,
    @SerializedName("registration_type") val registrationType: String = "REGULAR",
    @SerializedName("nil_exempt") val nilExempt: GstValue? = null,
    @SerializedName("credit_notes") val creditNotes: GstCreditNotes? = null,
    @SerializedName("itc_reversed") val itcReversed: GstHeads? = null,
    @SerializedName("inward_reverse_charge") val inwardReverseCharge: GstReverseCharge? = null,
    val cmp08: Cmp08? = null,
    val problems: List<GstProblem> = emptyList(),
    @SerializedName("carried_in") val carriedIn: GstHeads4? = null,
    @SerializedName("carried_out") val carriedOut: GstHeads4? = null,
    @SerializedName("credit_ledger") val creditLedger: GstCreditLedger? = null,
)
