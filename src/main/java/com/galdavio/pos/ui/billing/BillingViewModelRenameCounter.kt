package com.galdavio.pos.ui.billing

/** Renames the counter by claiming it under the trimmed [name] and reports the result to [done]. */
internal suspend fun BillingViewModel.runRenameCounter(done: (Boolean) -> Unit, name: String) {
    val branchId = _uiState.value.branchId
    // Surrounding whitespace is dropped before claiming, so a name of only spaces becomes empty.
    val trimmed = name.trim()
    val ok = claimCounter(branchId, null, trimmed)
    done(ok)
}
