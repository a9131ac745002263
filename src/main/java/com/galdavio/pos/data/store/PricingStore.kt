/*
 * Prices point-of-sale lines offline from a pricing-cache snapshot that is loaded from a JSON file
 * in app storage and replaced by refresh from the remote API. priceLine drives the flow. It
 * converts the quantity to base units and gets a unit price from the tiered unitPrice lookup,
 * unless a locked price is given. It then picks one scheme with findScheme, values it with
 * offerDiscount, and adds the party's trade percentage. init must run first so the file path
 * exists. A null cache skips price lists and schemes, so prices fall back to unit and product
 * rates.
 */
package com.galdavio.pos.data.store

import android.content.Context
import com.google.gson.Gson
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.remote.CachedScheme
import com.galdavio.pos.data.remote.GrowthApi
import com.galdavio.pos.data.remote.PricingCache
import com.galdavio.pos.data.remote.SlabDto
import retrofit2.Response
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate

/**
 * Offline pricing + scheme engine. Holds the latest pricing-cache snapshot in a
 * process-wide object and persists it to pricing.json so it is available at
 * startup with no network.
 */
object PricingStore {
    /**
     * Stays null until init. Before that, refresh still updates memory but skips the file write.
     */
    private var file: File? = null
    private val gson = Gson()
    /**
     * Volatile, so a snapshot swapped in by refresh is seen by readers on other threads. Only the
     * whole reference is replaced here.
     */
    @Volatile var cache: PricingCache? = null
        private set

    fun init(context: Context) {
        file = File(context.filesDir, "pricing.json")
        // A missing or malformed file leaves cache null.
        cache = runCatching { gson.fromJson(file!!.readText(), PricingCache::class.java) }.getOrNull()
    }

    suspend fun refresh(api: GrowthApi) {
        // A network failure, a null body or a non-success response returns early and keeps the
        // previous snapshot.
        val res = runCatching { api.pricingCache() }.getOrNull() ?: return
        val body = res.body() ?: return
        if (!res.isSuccessful) return
        cache = body
        // A failed write is ignored. Memory already holds the new snapshot, so the file can lag
        // until the next refresh.
        runCatching { file?.writeText(gson.toJson(body)) }
    }

    data class Price(val unitPrice: Double, val source: String)

    /**
     * valueOf goes through the double's string form, so 0.1 stays 0.1 rather than its long binary
     * expansion.
     */
    private fun dec(v: Double): BigDecimal = BigDecimal.valueOf(v)
    /**
     * Banker's rounding: 2.345 gives 2.34 and 2.355 gives 2.36.
     */
    private fun round2(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_EVEN)

    /** Price of the highest matching quantity break in the given list for this unit (or the base unit when null). */
    private fun listPrice(listId: String?, product: ProductCacheEntity, unit: ItemUnit?, baseQty: Double): Double? {
        if (listId == null) return null
        val list = cache?.priceLists?.firstOrNull { it.id == listId } ?: return null
        return list.items
            .filter {
                // The 1e-9 tolerance lets a product like 2.9999999999 still reach a break at 3.
                // With a null unit only unitless rows match. With breaks at 1 and 10, a baseQty of
                // 12 picks the 10 break.
                it.productId == product.id && it.minQuantity <= baseQty + 1e-9 &&
                    (if (unit != null) it.unitId == unit.id else it.unitId == null)
            }
            .maxByOrNull { it.minQuantity }?.price
    }

    /** Party list → branch list → unit wholesale → product wholesale → retail. */
    fun unitPrice(product: ProductCacheEntity, unit: ItemUnit?, party: PartyCacheEntity?, branchId: String?, baseQty: Double): Price {
        val factor = unit?.factor ?: 1.0
        val branchList = branchId?.let { cache?.branchPriceLists?.get(it) }
        // The party's list is tried before the branch list. A list not in the cache, or one
        // without a name, is skipped.
        for (listId in listOf(party?.priceListId, branchList)) {
            val list = cache?.priceLists?.firstOrNull { it.id == listId } ?: continue
            val name = list.name ?: continue
            listPrice(listId, product, unit, baseQty)?.let { return Price(it, "PRICE_LIST:$name") }
            // With no row for this unit, a base-unit row is scaled by the factor: 10.00 with
            // factor 12 gives 120.00.
            if (unit != null) listPrice(listId, product, null, baseQty)?.let {
                val p = round2(dec(it).multiply(dec(factor))).toDouble()
                return Price(p, "PRICE_LIST:$name")
            }
        }
        // Only these party types get wholesale rates. A null party yields a null type, which is
        // not in the set.
        if (party?.partyType in setOf("WHOLESALER", "VENDOR")) {
            // The unit's wholesale price is used as is, with no minimum quantity. The product rate
            // below needs baseQty to reach wholesaleMinQty.
            if (unit != null && unit.wholesalePrice > 0) return Price(unit.wholesalePrice, "WHOLESALE")
            if (product.wholesaleRate > 0 && baseQty + 1e-9 >= product.wholesaleMinQty) {
                val p = round2(dec(product.wholesaleRate).multiply(dec(factor))).toDouble()
                return Price(p, "WHOLESALE")
            }
        }
        // Retail uses the unit's own selling price when positive, else the product retail price
        // times the factor.
        if (unit != null && unit.sellingPrice > 0) return Price(unit.sellingPrice, "RETAIL")
        val p = round2(dec(product.retailSellingPrice).multiply(dec(factor))).toDouble()
        return Price(p, "RETAIL")
    }

    /** Picks a single scheme per line: the one with the largest discount, else the most specific and newest. */
    fun findScheme(product: ProductCacheEntity, branchId: String?, party: PartyCacheEntity?, today: LocalDate, baseQty: Double, gross: BigDecimal = BigDecimal.ZERO): CachedScheme? {
        val wholesale = party?.partyType in setOf("WHOLESALER", "VENDOR")
        val typeId = party?.customerTypeId
        val candidates = (cache?.schemes ?: emptyList())
            .filter { s ->
                s.minQuantity <= baseQty + 1e-9 &&
                    (s.productId == product.id || (s.productId == null && s.categoryId != null && s.categoryId == product.categoryId)) &&
                    (s.branchId == null || s.branchId == branchId) &&
                    s.appliesTo in setOf("ALL", if (wholesale) "WHOLESALE" else "RETAIL") &&
                    (s.customerTypeIds.isNullOrEmpty() || typeId != null && s.customerTypeIds!!.contains(typeId)) &&
                    (s.startsOn == null || LocalDate.parse(s.startsOn) <= today) &&
                    (s.endsOn == null || LocalDate.parse(s.endsOn) >= today)
            }
            .sortedWith(compareBy<CachedScheme> { it.productId == null }.thenByDescending { it.createdAt })
        // With one candidate or no positive gross, discounts are not compared and the most
        // specific, newest scheme wins.
        if (candidates.size < 2 || gross.signum() <= 0) return candidates.firstOrNull()
        // maxByOrNull keeps the first of equal maxima, so the sort order breaks ties. If even the
        // best discount is zero, the first sorted scheme is returned.
        return candidates.maxByOrNull { offerDiscount(it, gross, baseQty) }
            ?.takeIf { offerDiscount(it, gross, baseQty) > 0 } ?: candidates.first()
    }

    private fun slabFor(scheme: CachedScheme, gross: BigDecimal, baseQty: Double): SlabDto? {
        // With VALUE basis, thresholds are compared with the line's money value, otherwise with
        // base quantity. An unparseable threshold becomes MAX_VALUE and never matches. With
        // thresholds 5 and 10, a quantity of 7 picks 5.
        val measure = if (scheme.slabBasis == "VALUE") gross.toDouble() else baseQty
        return (scheme.slabs ?: emptyList())
            .filter { measure + 1e-9 >= (it.threshold.toDoubleOrNull() ?: Double.MAX_VALUE) }
            .maxByOrNull { it.threshold.toDouble() }
    }

    /** Offer discount for a line, capped at the gross value. */
    fun offerDiscount(scheme: CachedScheme?, gross: BigDecimal, baseQty: Double): Double {
        if (scheme == null || gross.signum() <= 0) return 0.0
        val d = when (scheme.kind) {
            "SLAB" -> {
                val s = slabFor(scheme, gross, baseQty) ?: return 0.0
                when (s.reward) {
                    "PERCENT_OFF" -> gross.multiply(dec(s.percent.toDouble())).divide(BigDecimal(100), RoundingMode.HALF_EVEN)
                    "FLAT_OFF" -> dec(s.amount.toDouble()).multiply(dec(baseQty))
                    else -> { // BUY_X_GET_Y
                        val buy = s.buyQuantity.toDouble(); val free = s.freeQuantity.toDouble()
                        if (buy <= 0 || free <= 0 || baseQty <= 0) return 0.0
                        // Free units are floor(baseQty/(buy+free))*free, valued at gross per base
                        // unit. Buy 2 get 1 with 7 units and gross 70 gives 2 free units × 10 =
                        // 20.
                        dec(kotlin.math.floor((baseQty + 1e-9) / (buy + free)) * free)
                            .multiply(gross.divide(dec(baseQty), 28, RoundingMode.HALF_EVEN))
                    }
                }
            }
            "BUY_X_GET_Y" -> {
                if (scheme.buyQuantity <= 0 || scheme.freeQuantity <= 0) return 0.0
                val freeQty = dec(kotlin.math.floor((baseQty + 1e-9) / (scheme.buyQuantity + scheme.freeQuantity)) * scheme.freeQuantity)
                // Same arithmetic as the slab case. A baseQty of zero or less gives zero instead
                // of dividing by it.
                if (baseQty <= 0) BigDecimal.ZERO else freeQty.multiply(gross.divide(dec(baseQty), 28, RoundingMode.HALF_EVEN))
            }
            "PERCENT_OFF" -> gross.multiply(dec(scheme.percent)).divide(BigDecimal(100), RoundingMode.HALF_EVEN)
            else -> dec(scheme.amount).multiply(dec(baseQty))
        }
        // The discount is capped at gross before rounding, so it never exceeds the line value.
        return round2(d.min(gross)).toDouble()
    }

    /**
     * Whole numbers print without ".0": 5.0 gives "5", 2.5 gives "2.5".
     */
    private fun describeN(v: Double): String = if (v % 1.0 == 0.0) "${v.toLong()}" else "$v"

    /** Short human label for a scheme, at most 80 chars. */
    fun describe(scheme: CachedScheme): String = when (scheme.kind) {
        "SLAB" -> "${scheme.name} (${(scheme.slabs ?: emptyList()).sortedBy { it.threshold.toDoubleOrNull() ?: 0.0 }.joinToString(", ") { s ->
            val from = (if (scheme.slabBasis == "VALUE") "₹" else "") + describeN(s.threshold.toDoubleOrNull() ?: 0.0) + "+"
            from + ": " + when (s.reward) {
                "PERCENT_OFF" -> "${describeN(s.percent.toDoubleOrNull() ?: 0.0)}% off"
                "FLAT_OFF" -> "₹${describeN(s.amount.toDoubleOrNull() ?: 0.0)} off each"
                else -> "buy ${describeN(s.buyQuantity.toDoubleOrNull() ?: 0.0)} get ${describeN(s.freeQuantity.toDoubleOrNull() ?: 0.0)}"
            }
        }})"
        "PERCENT_OFF" -> "${scheme.name} (${describeN(scheme.percent)}% off)"
        "BUY_X_GET_Y" -> "${scheme.name} (buy ${describeN(scheme.buyQuantity)} get ${describeN(scheme.freeQuantity)})"
        else -> "${scheme.name} (₹${describeN(scheme.amount)} off each)"
    }.take(80)

    /**
     * offerDiscount is the scheme and trade discount combined. offerName joins their labels.
     */
    data class LinePricing(val unitPrice: Double, val offerDiscount: Double, val offerName: String)

    /**
     * Prices one line: tier price (or locked price), then the single winning
     * scheme plus the party trade discount on the reduced value.
     */
    fun priceLine(
        product: ProductCacheEntity,
        unit: ItemUnit?,
        quantity: Double,
        party: PartyCacheEntity?,
        branchId: String?,
        lockedPrice: Double?,
        today: LocalDate = LocalDate.now(),
    ): LinePricing {
        // Schemes and price breaks work in base units: 3 boxes with factor 12 gives 36.
        val baseQty = quantity * (unit?.factor ?: 1.0)
        val unitPrice = lockedPrice ?: unitPrice(product, unit, party, branchId, baseQty).unitPrice
        // gross uses the entered quantity, because unitPrice is per chosen unit.
        val gross = dec(quantity).multiply(dec(unitPrice))
        // A locked price gets no scheme or trade discount.
        if (lockedPrice != null) return LinePricing(unitPrice, 0.0, "") // locked price: no offers applied
        val scheme = findScheme(product, branchId, party, today, baseQty, gross)
        var offer = offerDiscount(scheme, gross, baseQty)
        val names = mutableListOf<String>()
        if (offer > 0 && scheme != null) names.add(describe(scheme))
        val tradePct = party?.discountPercent ?: 0.0
        if (tradePct > 0) {
            // The trade percentage applies to the value left after the offer. Gross 100, offer 20
            // and 5% give 4.00, for a total of 24.00.
            val disc = round2(gross.subtract(dec(offer)).multiply(dec(tradePct)).divide(BigDecimal(100), RoundingMode.HALF_EVEN)).toDouble()
            offer += disc
            names.add("Trade discount ${describeN(tradePct)}%")
        }
        // Labels are joined with "; " and cut to 80 characters.
        return LinePricing(unitPrice, round2(dec(offer)).toDouble(), names.joinToString("; ").take(80))
    }
}
