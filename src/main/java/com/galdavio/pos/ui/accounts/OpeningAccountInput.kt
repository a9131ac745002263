/*
 * Holds one account's editable form values, all text except the isMain and remove flags, with kind
 * starting as CASH.
 */
package com.galdavio.pos.ui.accounts

data class OpeningAccountInput(
    val id: String? = null,
    val name: String = "",
    val kind: String = "CASH",
    val opening: String = "",
    val accountNumber: String = "",
    val ifsc: String = "",
    val upiId: String = "",
    val isMain: Boolean = false,
    val location: String = "",
    val remove: Boolean = false,
)
