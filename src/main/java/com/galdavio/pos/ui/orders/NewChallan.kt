package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.ChallanDto
import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.ui.components.PickedLine
import retrofit2.Response

/** Create a challan for the party with the picked lines. */
internal suspend fun GrowthApi.newChallan(
    party: PartyCacheEntity, purpose: String,
    viewModel: com.galdavio.pos.ui.orders.OrdersViewModel,
    picked: List<PickedLine>, extra: Map<String, String>
): Response<ChallanDto> = createChallan(
    mapOf(
        "party_id" to party.id,
        "branch_id" to DeviceBranch.id,
        "purpose" to purpose,
        "items" to viewModel.lines(picked),
    ) + extra
)
