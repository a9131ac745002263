/*
 * Holds the list of items suggested for counting in one branch.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * The JSON field branch_id maps to branchId, and items defaults to empty.
 */
data class AuditSuggestions(@SerializedName("branch_id") val branchId: String, val items: List<AuditSuggestion> = emptyList())
