package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** صنف واحد مُقترح عدّه، ولماذا. */
data class AuditSuggestion(
    @SerializedName("product_id") val productId: String,
    val name: String = "",
    val barcode: String = "",
    val uom: String = "",
    val category: String = "",
    val stock: String = "0",
    val value: String = "0",
    val reasons: List<String> = emptyList(),
    val why: List<String> = emptyList()
)
