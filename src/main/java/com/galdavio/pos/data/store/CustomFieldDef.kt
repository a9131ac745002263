package com.galdavio.pos.data.store

import com.google.gson.annotations.SerializedName

// A configurable extra field attached to an entity.
data class CustomFieldDef(
    val key: String,
    val label: String,
    val entity: String,
    @SerializedName("field_type") val type: String = "TEXT",
    val choices: List<String> = emptyList(),
    val required: Boolean = false,
    @SerializedName("show_on_print") val onPrint: Boolean = false,
)
