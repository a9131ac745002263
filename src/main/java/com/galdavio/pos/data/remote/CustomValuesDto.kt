/*
 * Holds the JSON custom_fields object as a nullable string-to-string map.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

data class CustomValuesDto(
    @SerializedName("custom_fields") val customFields: Map<String, String>? = null,
)
