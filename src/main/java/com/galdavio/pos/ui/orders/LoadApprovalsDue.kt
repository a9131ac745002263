package com.galdavio.pos.ui.orders

import com.galdavio.pos.data.remote.ChallanDto
import com.galdavio.pos.data.remote.GrowthApi
import retrofit2.Response

/** Approval challans that are due. */
internal suspend fun GrowthApi.loadApprovalsDue(): Response<List<ChallanDto>> = approvalsDue()
