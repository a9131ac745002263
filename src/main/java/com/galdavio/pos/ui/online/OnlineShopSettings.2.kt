package com.galdavio.pos.ui.online

import androidx.compose.runtime.MutableState
import com.galdavio.pos.data.remote.OnlineShopDto

// State accessors for the settings form fields.

private fun readOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readPickup(state: MutableState<Boolean>): Boolean = state.value
private fun writePickup(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDelivery(state: MutableState<Boolean>): Boolean = state.value
private fun writeDelivery(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOutOfStock(state: MutableState<Boolean>): Boolean = state.value
private fun writeOutOfStock(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readHeadline(state: MutableState<String>): String = state.value
private fun writeHeadline(state: MutableState<String>, value: String) { state.value = value }
private fun readNotice(state: MutableState<String>): String = state.value
private fun writeNotice(state: MutableState<String>, value: String) { state.value = value }
private fun readPincodes(state: MutableState<String>): String = state.value
private fun writePincodes(state: MutableState<String>, value: String) { state.value = value }
private fun readFee(state: MutableState<String>): String = state.value
private fun writeFee(state: MutableState<String>, value: String) { state.value = value }
private fun readFreeAbove(state: MutableState<String>): String = state.value
private fun writeFreeAbove(state: MutableState<String>, value: String) { state.value = value }
private fun readMinOrder(state: MutableState<String>): String = state.value
private fun writeMinOrder(state: MutableState<String>, value: String) { state.value = value }
private fun readTemplate(state: MutableState<String>): String = state.value
private fun writeTemplate(state: MutableState<String>, value: String) { state.value = value }
private fun readSlug(state: MutableState<String>): String = state.value
private fun writeSlug(state: MutableState<String>, value: String) { state.value = value }
private fun readMore(state: MutableState<Boolean>): Boolean = state.value
private fun writeMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAbout(state: MutableState<String>): String = state.value
private fun writeAbout(state: MutableState<String>, value: String) { state.value = value }
private fun readWhatsapp(state: MutableState<String>): String = state.value
private fun writeWhatsapp(state: MutableState<String>, value: String) { state.value = value }
private fun readDeliveryNote(state: MutableState<String>): String = state.value
private fun writeDeliveryNote(state: MutableState<String>, value: String) { state.value = value }
private fun readFeatured(state: MutableState<List<String>>): List<String> = state.value
private fun writeFeatured(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun readHours(state: MutableState<Map<String, Pair<String, String>>>): Map<String, Pair<String, String>> = state.value
private fun writeHours(state: MutableState<Map<String, Pair<String, String>>>, value: Map<String, Pair<String, String>>) { state.value = value }

// Builds the settings payload and saves it. Blank fee / minimum order go as "0", a blank
// free-delivery threshold as null, and hours rows with both times blank are dropped.
private fun saveSettings(
    vm: OnlineShopViewModel,
    open: MutableState<Boolean>,
    pickup: MutableState<Boolean>,
    delivery: MutableState<Boolean>,
    outOfStock: MutableState<Boolean>,
    headline: MutableState<String>,
    notice: MutableState<String>,
    pincodes: MutableState<String>,
    fee: MutableState<String>,
    freeAbove: MutableState<String>,
    minOrder: MutableState<String>,
    template: MutableState<String>,
    slug: MutableState<String>,
    about: MutableState<String>,
    whatsapp: MutableState<String>,
    deliveryNote: MutableState<String>,
    featured: MutableState<List<String>>,
    hours: MutableState<Map<String, Pair<String, String>>>,
    s: OnlineShopDto,
) {
    // Each field is read once here, so the blank checks below and the values put into the map
    // match.
    val feeText = readFee(fee)
    val freeAboveText = readFreeAbove(freeAbove)
    val minOrderText = readMinOrder(minOrder)
    // A row is kept when either time is filled, so ("09:00", "") is sent with an empty close. Only
    // ("", "") is dropped. Each kept row becomes a map with "open" and "close" keys.
    val hoursMap = readHours(hours)
        .filterValues { (o, c) -> !(o.isBlank() && c.isBlank()) }
        .mapValues { (_, oc) -> mapOf("open" to oc.first, "close" to oc.second) }
    // The trailing lambda reads active from the DTO passed in as s, not from the form's open
    // toggle.
    vm.save(
        buildMap {
            put("is_open", readOpen(open))
            put("pickup", readPickup(pickup))
            put("delivery", readDelivery(delivery))
            put("show_out_of_stock", readOutOfStock(outOfStock))
            put("headline", readHeadline(headline))
            put("notice", readNotice(notice))
            // Pincodes go as the single raw string, with no splitting or trimming.
            put("delivery_pincodes", readPincodes(pincodes))
            // A non-blank fee is sent as the typed text, not parsed. Stray characters therefore
            // reach the payload.
            put("delivery_fee", feeText.ifBlank { "0" })
            // A blank threshold is stored as a null value, so the "free_delivery_above" key is
            // still present. Fee and minimum order get "0" instead.
            put("free_delivery_above", freeAboveText.takeIf { it.isNotBlank() })
            put("min_order", minOrderText.ifBlank { "0" })
            put("template", readTemplate(template))
            put("slug", readSlug(slug))
            put("about", readAbout(about))
            put("whatsapp", readWhatsapp(whatsapp))
            put("delivery_note", readDeliveryNote(deliveryNote))
            put("featured_categories", readFeatured(featured))
            put("hours", hoursMap)
        },
    ) { OnlineWatch.setEnabled(s.active) }
}

/** Keeps only digits and colons of a time entry, at most 5 chars. */
private fun timeText(v: String): String = v.filter { it.isDigit() || it == ':' }.take(5)

/** Display "0"/"0.0" as empty so a blank field reads as "not set" rather than a literal zero. */
private fun String.trimZero(): String {
    // A non-numeric entry is returned unchanged, so any text the user typed still shows. Zero in
    // any form, such as "0", "0.0" or "-0", becomes empty.
    val d = toDoubleOrNull() ?: return this
    // A whole number loses its ".0", so "12.0" shows as "12". A fractional value keeps Double's
    // own text, so "12.5" stays "12.5".
    return if (d == 0.0) "" else if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()
}
