package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Variants payload: option types and variant rows of a parent product.
 */
data class VariantsDto(
    @SerializedName("option_types") val optionTypes: List<OptionTypeDto> = emptyList(),
    val variants: List<VariantRowDto> = emptyList(),
)
