package com.galdavio.pos.data.remote

/** A category the online shop can feature. */
data class ShopCategoryDto(val id: String, val name: String)
