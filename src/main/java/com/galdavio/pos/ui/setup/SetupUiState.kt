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
    val name: String = "",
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
    val isLoading: Boolean = false,
    val error: String? = null,

    // Catalog state
    val importReport: ImportReport? = null,
    val importDone: Boolean = false,

    // Staff
    val staff: List<UserDto> = emptyList(),

    // Keys for which a PIN has been set
    val pinSetFor: Set<String> = emptySet(),

    val setupFinished: Boolean = false,
)
