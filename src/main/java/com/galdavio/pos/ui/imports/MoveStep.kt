/*
 * Holds a single step's kind string and its text.
 */
package com.galdavio.pos.ui.imports

internal data class MoveStep(val kind: String, val text: String)
