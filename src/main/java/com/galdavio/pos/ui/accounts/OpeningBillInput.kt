package com.galdavio.pos.ui.accounts

/**
 * One opening bill against a customer/supplier: a reference, bill number,
 * date, due date and the outstanding amount.
 */
data class OpeningBillInput(
    val id: String? = null,
    val referenceKey: String,
    val number: String = "",
    val date: String = "",
    val dueDate: String = "",
    val amount: String = "",
)
