package com.galdavio.pos.ui.components

/** Which price an item uses: sale, purchase, or none. */
enum class ItemPrice { SALE, PURCHASE, NONE }
