package com.galdavio.pos.util

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Billing math in exact decimals at 2dp (paise), so line and bill totals
 * carry no float error.
 */
object ServerMath {
    private val HUNDRED = BigDecimal(100)
    /**
     * Going through toString keeps the short decimal form, so 0.1 becomes exactly 0.1 rather than
     * the double's full binary expansion.
     */
    private fun dec(v: Double) = BigDecimal(v.toString()) // decimal from the double's shortest repr
    fun paise(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)

    fun money(v: Double): Double = paise(dec(v)).toDouble()
    fun qty(v: Double): Double = dec(v).setScale(3, RoundingMode.HALF_UP).toDouble()

    /** Taxable value and tax of one bill line. */
    data class Line(val taxable: BigDecimal, val tax: BigDecimal)

    /**
     * One bill line → (taxable, tax). Inclusive lines are split as
     * taxable = gross / (1 + rate/100), tax = gross - taxable; exclusive lines add
     * gross * rate/100. Cess (a rate and/or a fixed amount) is added to the tax.
     * When [charged] is false or the rate is not positive, tax is zero.
     */
    fun line(
        gross: Double,
        taxRate: Double,
        taxInclusive: Boolean,
        charged: Boolean,
        cessRate: Double = 0.0,
        cessFixed: Double = 0.0,
    ): Line {
        // Negative gross is clamped to zero before rounding to paise.
        val g = paise(dec(gross).max(BigDecimal.ZERO))
        val rate = dec(taxRate)
        if (!charged || rate.signum() <= 0) return Line(g, BigDecimal.ZERO)
        // Written as !(x > 0.0) so negative or NaN cess values take the cess-free path and never
        // reach dec().
        if (!(cessRate > 0.0) && !(cessFixed > 0.0)) {
            return if (taxInclusive) {
                // A scale is required because 1/(1 + rate/100) may not terminate; e.g. gross 118
                // at 18% gives taxable 100.00.
                val taxable = paise(g.divide(BigDecimal.ONE.add(rate.divide(HUNDRED)), 10, RoundingMode.HALF_UP))
                // Tax is taken as the remainder, so taxable + tax always equals gross.
                Line(taxable, paise(g.subtract(taxable)))
            } else {
                val tax = paise(g.multiply(rate.divide(HUNDRED)))
                Line(g, tax)
            }
        }
        val c = dec(cessRate)
        val fixed = paise(dec(cessFixed))
        return if (taxInclusive) {
            // Fixed cess comes off first; the rest is split by tax rate + cess rate.
            val raw = g.subtract(fixed).max(BigDecimal.ZERO)
                .divide(BigDecimal.ONE.add(rate.add(c).divide(HUNDRED)), 10, RoundingMode.HALF_UP)
            // Tax and cess are rounded to paise separately; taxable is then gross minus their sum.
            val tax = paise(raw.multiply(rate.divide(HUNDRED)))
                .add(paise(raw.multiply(c.divide(HUNDRED))))
                .add(fixed)
            Line(g.subtract(tax), tax)
        } else {
            val tax = paise(g.multiply(rate.divide(HUNDRED)))
                .add(paise(g.multiply(c.divide(HUNDRED))))
                .add(fixed)
            Line(g, tax)
        }
    }

    /** Shop rounding basis: round(sum(taxable) + sum(tax)) to whole rupee (round-half-up). */
    fun grandTotal(lines: List<Line>): BigDecimal {
        val taxable = paise(lines.fold(BigDecimal.ZERO) { a, l -> a.add(l.taxable) })
        val tax = paise(lines.fold(BigDecimal.ZERO) { a, l -> a.add(l.tax) })
        val raw = taxable.add(tax)
        // The second setScale only adds zeros, so it never rounds: 236.50 → 237.00, 236.49 →
        // 236.00.
        return raw.setScale(0, RoundingMode.HALF_UP).setScale(2)
    }
}
