/*
 * Describes one capability; omitted fields default to empty text, screen kind, unlocked.
 */
package com.galdavio.pos.data.remote

data class CapabilityDto(val key: String = "", val label: String = "", val description: String = "", val kind: String = "screen", val locked: Boolean = false)
