/*
 * Converts a list of modifier groups to and from a JSON string with Gson.
 */
package com.galdavio.pos.data.local.entities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Slim modifier-group shape (id, name, min/max picks and options), stored as a JSON list. */
data class ModifierGroupLite(
    val id: String,
    val name: String,
    val min: Int = 0,
    val max: Int = 1,
    val options: List<ModifierOptionLite> = emptyList(),
) {
    companion object {
        /**
         * Captures the full generic list type so Gson builds ModifierGroupLite objects rather than
         * plain maps.
         */
        private val type = object : TypeToken<List<ModifierGroupLite>>() {}.type
        /**
         * A blank string, or JSON that Gson fails to read, gives an empty list instead of
         * throwing.
         */
        fun parse(json: String): List<ModifierGroupLite> =
            if (json.isBlank()) emptyList() else runCatching { Gson().fromJson<List<ModifierGroupLite>>(json, type) }.getOrDefault(emptyList())
        /**
         * An empty list encodes to an empty string, which parse turns back into an empty list.
         */
        fun encode(groups: List<ModifierGroupLite>): String = if (groups.isEmpty()) "" else Gson().toJson(groups)
    }
}
