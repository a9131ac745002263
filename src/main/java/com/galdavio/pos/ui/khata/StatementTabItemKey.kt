/*
 * Defines a private lambda that returns null for any input.
 */
package com.galdavio.pos.ui.khata

private val StatementTabItemKey: (Any?) -> Nothing? = { null }
