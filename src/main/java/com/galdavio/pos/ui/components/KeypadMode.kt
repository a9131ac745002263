package com.galdavio.pos.ui.components

/** What the keypad edits: quantity, price, or a line discount as percent or amount. */
enum class KeypadMode { QTY, PRICE, DISC_PERCENT, DISC_AMOUNT }
