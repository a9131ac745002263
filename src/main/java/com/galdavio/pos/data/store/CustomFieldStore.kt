package com.galdavio.pos.data.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.galdavio.pos.data.remote.ApiClient

// Reactive cache of the custom field definitions.
object CustomFieldStore {
    var all: List<CustomFieldDef> by mutableStateOf(emptyList())
        private set

    fun forEntity(entity: String): List<CustomFieldDef> =
        all.filter { it.entity == entity }

    // Failures keep the previous list.
    suspend fun refresh() {
        try {
            val res = ApiClient.growth().customFields()
            // A response without a body, such as an error status, also leaves the list untouched.
            res.body()?.let { all = it }
        } catch (e: Exception) {
        }
    }

    // Message listing every required field of an entity that has no value,
    // or null when all are filled.
    fun missing(entity: String, values: Map<String, String>): String? {
        // Blank counts as missing. Two empty required fields labelled A and B give "Fill in A, B."
        val miss = forEntity(entity)
            .filter { it.required && values[it.key].isNullOrBlank() }
            .map { it.label }
        return if (miss.isEmpty()) null else "Fill in ${miss.joinToString()}."
    }
}
