/*
 * One report table row: label, amount texts, style flags and an optional tap handler taking an
 * Int.
 */
package com.galdavio.pos.ui.accounts

class TRow(
    val label: String,
    val amounts: List<String> = emptyList(),
    val bold: Boolean = false,
    val muted: Boolean = false,
    val indent: Boolean = false,
    val divider: Boolean = false,
    val onCell: ((Int) -> Unit)? = null,
)
