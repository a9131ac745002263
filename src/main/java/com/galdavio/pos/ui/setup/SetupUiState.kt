package com.galdavio.pos.ui.setup

import com.galdavio.pos.data.remote.ImportReport
import com.galdavio.pos.data.remote.UserDto

/**
 * Local state for the setup wizard.
 */
data class SetupUiState(
    val step: Int = 0,
    val businessId: String? = null,

    // Business details
    val businessName: String = "",
    val tradeName: String = "",
    val gstin: String = "",
    val stateCode: String = "",
    val address: String = "",
    val city: String = "",
    val pincode: String = "",
    val phone: String = "",
    val registrationType: String = "REGULAR",
    val businessType: String = "KIRANA",
    val compositionCategory: String = "TRADER",

    // Status
    val isBusy: Boolean = false,
    val errorMessage: String? = null,

    // Catalog state
    val catalogReport: ImportReport? = null,
    val catalogCommitted: Boolean = false,

    // Staff
    val staffUsers: List<UserDto> = emptyList(),

    // Keys for which a PIN has been set
    val pinSetFor: Set<String> = emptySet(),

    val setupFinished: Boolean = false,
)
