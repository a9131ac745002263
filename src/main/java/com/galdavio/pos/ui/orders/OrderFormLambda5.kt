/*
 * Holds the arguments for orderFormContent as a Composer-and-Int function object, so calling it
 * runs that content again with the same captured values.
 */
package com.galdavio.pos.ui.orders

import androidx.compose.runtime.Composer

import com.galdavio.pos.data.remote.PurchaseOrderDto
import com.galdavio.pos.data.remote.SalesOrderDto

class OrderFormLambda5(
    val model: OrdersViewModel,
    val sales: Boolean,
    val salesDto: SalesOrderDto,
    val purchaseDto: PurchaseOrderDto,
    val callback: () -> Unit,
    val changed: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * force is passed last, after the captured changed value.
     */
    override operator fun invoke(composer: Composer, force: Int) {
        orderFormContent(model, sales, salesDto, purchaseDto, callback, changed, composer, force);
    }
}
