/*
 * Turns raw server JSON into billing values: a checkout error message with optional code, and
 * invoice return lines. Parse failures fall back to truncated raw text or an empty list.
 */
package com.galdavio.pos.ui.billing

import com.google.gson.JsonParser

fun parseCheckoutError(raw: String?): Pair<String, String?> {
    if (raw.isNullOrBlank()) return "Server error." to null
    return try {
        val obj = JsonParser.parseString(raw).asJsonObject
        // Prefers detail, then error, then the first 160 characters of the body.
        val detail = obj.get("detail")?.asString
            ?: obj.get("error")?.asString
            ?: raw.take(160)
        val code = obj.get("code")?.asString
        detail to code
    } catch (e: Exception) {
        raw.take(160) to null
    }
}

fun parseReturnLines(rawJson: String): List<ReturnLineUi> {
    return try {
        val root = JsonParser.parseString(rawJson).asJsonObject
        val items = root.getAsJsonArray("items") ?: return emptyList()
        items.mapNotNull { el ->
            val o = el.asJsonObject
            val lineId = o.get("id")?.asString ?: return@mapNotNull null
            // Unit amount is total_amount over quantity, or over 1 when quantity is missing or not
            // positive: 90 over 3 gives 30.
            ReturnLineUi(
                invoiceItemId = lineId,
                name = o.get("product_name")?.asString ?: "Item",
                soldQuantity = o.get("quantity")?.asDouble ?: 0.0,
                returnedQuantity = o.get("returned_quantity")?.asDouble ?: 0.0,
                unitAmount = (o.get("total_amount")?.asDouble ?: 0.0) / (o.get("quantity")?.asDouble?.takeIf { it > 0 } ?: 1.0),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
