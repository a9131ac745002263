/*
 * Pairs a title with an ordered list of MoveStep entries.
 */
package com.galdavio.pos.ui.imports

internal data class MoveFrom(val title: String, val steps: List<MoveStep>)
