package com.galdavio.pos.data.remote

/** The plan a licence is on. */
data class PlanNameDto(val code: String, val name: String)
