package com.galdavio.pos.ui.components

/** A labelled amount row, optionally state-toned and bold. */
data class FigureRow(val label: String, val amount: Double, val stateTone: Boolean = false, val bold: Boolean = false)
