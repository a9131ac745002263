/*
 * Sorts payment requests with status PAID before every other status.
 */
package com.galdavio.pos.ui.payments

import com.galdavio.pos.data.remote.PaymentRequestDto

import kotlin.comparisons.compareValues

internal class PaidFirstComparator<T : PaymentRequestDto> : Comparator<T> {
    /**
     * Returns 0 when both or neither are PAID.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(if (a.status == "PAID") 0 else 1, if (b.status == "PAID") 0 else 1)
}
