package com.galdavio.pos.data.local.entities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * One picked modifier value (group, option and its price), stored as a JSON list.
 */
data class ChosenModifier(val id: String, val group: String, val option: String, val price: Double) {
    companion object {
        private val type = object : TypeToken<List<ChosenModifier>>() {}.type
        /**
         * Blank or malformed JSON gives an empty list; encode stores an empty list as blank, so it
         * reads back empty.
         */
        fun parse(json: String): List<ChosenModifier> =
            if (json.isBlank()) emptyList() else runCatching { Gson().fromJson<List<ChosenModifier>>(json, type) }.getOrDefault(emptyList())
        fun encode(list: List<ChosenModifier>): String = if (list.isEmpty()) "" else Gson().toJson(list)
    }
}
