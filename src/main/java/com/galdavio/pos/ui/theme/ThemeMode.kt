package com.galdavio.pos.ui.theme

/**
 * Persisted appearance selection; SYSTEM follows the device setting.
 */
enum class ThemeMode(val key: String) {
    SYSTEM("system"), LIGHT("light"), DARK("dark");

    companion object {
        /**
         * A null or unrecognised key falls back to SYSTEM.
         */
        fun of(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
