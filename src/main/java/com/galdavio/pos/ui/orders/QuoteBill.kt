package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.store.DeviceBranch

/** Asks the backend to quote a bill for the given party, document type and lines. */
internal suspend fun quoteBill(
    api: GrowthApi,
    partyId: String,
    docType: String,
    lines: List<Map<String, Any?>>
) = api.quote(
    mapOf(
        "party_id" to partyId,
        "branch_id" to DeviceBranch.id,
        "doc_type" to docType,
        "items" to lines
    )
)
