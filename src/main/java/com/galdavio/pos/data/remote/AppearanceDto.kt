package com.galdavio.pos.data.remote

/** Appearance preferences. */
data class AppearanceDto(
    val palette: String? = null,
    val mode: String? = null,
    val text_size: String? = null,
    val shop_palette: String? = null
)
