/*
 * Models the field screen's pages as a sealed hierarchy, so a when expression over FieldPage must
 * cover each page; most pages carry the shop, order or receipt they show.
 */
package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.FieldOrderDto
import com.galdavio.pos.data.remote.FieldReceiptDto
import com.galdavio.pos.data.remote.FieldShopDto

// Pages of the field screen.
sealed class FieldPage {
    /**
     * Me and AddShop are singletons with no payload.
     */
    object Me : FieldPage()
    data class Shop(val shop: FieldShopDto) : FieldPage()
    data class TakeOrder(val shop: FieldShopDto) : FieldPage()
    data class OrderSent(val order: FieldOrderDto) : FieldPage()
    data class Collect(val shop: FieldShopDto) : FieldPage()
    data class Receipt(val receipt: FieldReceiptDto, val phone: String?) : FieldPage()
    data class NoOrder(val shop: FieldShopDto) : FieldPage()
    object AddShop : FieldPage()
    data class OrderDetail(val order: FieldOrderDto) : FieldPage()
}
