/*
 * Wraps the results array of a goods receipt list response, which may be null.
 */
package com.galdavio.pos.data.remote

data class GoodsReceiptList(val results: List<GoodsReceiptDto>? = null)
