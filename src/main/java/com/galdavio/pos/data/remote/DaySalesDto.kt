package com.galdavio.pos.data.remote

/** Sales totals by payment mode, each as a decimal string. */
data class DaySalesDto(
    val cash: String? = null,
    val upi: String? = null,
    val card: String? = null,
    val credit: String? = null,
    val total: String? = null,
)
