/*
 * Carries one shop template's key, name, blurb and four plain string style values.
 */
package com.galdavio.pos.data.remote

data class ShopTemplateDto(
    val key: String,
    val name: String,
    val blurb: String,
    val accent: String,
    val bg: String,
    val ink: String,
    val header: String
)
