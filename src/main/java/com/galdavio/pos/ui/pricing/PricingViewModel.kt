/*
 * Holds the pricing screen's state in Compose observable properties and changes it through the
 * server API. Most requests go through call from ApiViewModel. A successful save or delete then
 * runs load again, so offers, price lists and customer types are fetched anew. Offer, type and
 * new-list saves call done before that reload. Opening a list records it in openList and fetches
 * its rates into listItems, and saveItems works only on that open list.
 */
package com.galdavio.pos.ui.pricing

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.CategoryDto
import com.galdavio.pos.data.remote.CustomerTypeDto
import com.galdavio.pos.data.remote.PriceListDto
import com.galdavio.pos.data.remote.PriceListItemDto
import com.galdavio.pos.data.remote.SchemeDto
import com.galdavio.pos.data.remote.SlabDto
import com.galdavio.pos.ui.components.ApiViewModel
import kotlinx.coroutines.launch

/**
 * Pricing and offers: trade offers, customer types, price lists with their
 * rates, and the rate list and trade discount assigned to each customer.
 */
class PricingViewModel : ApiViewModel() {

    var offers by mutableStateOf<List<SchemeDto>>(emptyList())
    var lists by mutableStateOf<List<PriceListDto>>(emptyList())
    /** The list open for rate entry. */
    var openList by mutableStateOf<PriceListDto?>(null)
    /**
     * Rates of openList, replaced when a list is opened and by the reply to saveItems.
     */
    var listItems by mutableStateOf<List<PriceListItemDto>>(emptyList())
    /**
     * Filled only by load, outside call, so a failed or empty reply leaves the previous categories
     * in place.
     */
    var categories by mutableStateOf<List<CategoryDto>>(emptyList())
    var types by mutableStateOf<List<CustomerTypeDto>>(emptyList())

    /**
     * Starts four independent requests with no ordering between them, so each property fills in
     * whenever its own reply arrives. For schemes and price lists only the results field of the
     * reply is kept.
     */
    fun load() {
        call({ it.customerTypes() }, onSuccess = { types = it })
        call({ it.schemes() }, onSuccess = { list -> offers = list.results })
        call({ it.priceLists() }, onSuccess = { list -> lists = list.results })
        viewModelScope.launch {
            // runCatching swallows any exception, and a null body skips the assignment.
            runCatching { ApiClient.service.getCategories().body() }
                .getOrNull()?.let { categories = it }
        }
    }

    /** Save an offer: created when it has no id yet, otherwise updated. */
    fun saveOffer(o: SchemeDto, done: () -> Unit) = call(
        {
            // Copied to a local so the null check narrows it for updateScheme.
            val id = o.id
            // A new offer sends the whole DTO. An update sends this map, where a null slabBasis
            // becomes "QUANTITY", null slabs and customerTypes become empty lists, and other
            // fields go as they are, nulls included.
            if (id == null) it.createScheme(o) else it.updateScheme(
                id,
                mapOf(
                    "name" to o.name,
                    "kind" to o.kind,
                    "product" to o.product,
                    "category" to o.category,
                    "buy_quantity" to o.buyQuantity,
                    "free_quantity" to o.freeQuantity,
                    "percent" to o.percent,
                    "amount" to o.amount,
                    "min_quantity" to o.minQuantity,
                    "applies_to" to o.appliesTo,
                    "starts_on" to o.startsOn,
                    "ends_on" to o.endsOn,
                    "is_active" to o.isActive,
                    "slab_basis" to (o.slabBasis ?: "QUANTITY"),
                    "slabs" to (o.slabs ?: emptyList<SlabDto>()),
                    "customer_types" to (o.customerTypes ?: emptyList<String>()),
                ),
            )
        },
        onSuccess = {
            setMessage("Offer saved — it applies at the counter from the next sync.")
            done()
            load()
        },
    )

    fun saveType(t: CustomerTypeDto, done: () -> Unit) {
        // One body serves both create and update, so both send the same five fields.
        val body = mapOf(
            "name" to t.name,
            "price_list" to t.priceList,
            "discount_percent" to t.discountPercent,
            "credit_days" to t.creditDays,
            "is_active" to t.isActive,
        )
        call(
            { if (t.id == null) it.createCustomerType(body) else it.updateCustomerType(t.id, body) },
            onSuccess = {
                setMessage("Customer type saved.")
                done()
                load()
            },
        )
    }

    /**
     * Only a saved type, one with an id, can be deleted, since the id is asserted non-null.
     */
    fun deleteType(t: CustomerTypeDto) = call(
        { it.deleteCustomerType(t.id!!) },
        onSuccess = { setMessage("Customer type deleted."); load() },
    )

    /**
     * Unlike the other actions, a successful delete sets no message and only reloads.
     */
    fun deleteOffer(o: SchemeDto) = call({ it.deleteScheme(o.id!!) }, onSuccess = { load() })

    /**
     * The reply is the created list, which is then opened so rate entry can begin on it right
     * away.
     */
    fun newList(name: String, done: () -> Unit) =
        call({ it.createPriceList(mapOf("name" to name)) }, onSuccess = { done(); load(); open(it) })

    fun open(list: PriceListDto) {
        // Set before the fetch, so listItems still holds the previous list's rates until the reply
        // arrives.
        openList = list
        call({ it.priceListItems(list.id!!) }, onSuccess = { listItems = it })
    }

    /** Send the rates of the open list; does nothing when no list is open. */
    fun saveItems(items: List<PriceListItemDto>) {
        // Captured once, so the request and the reply check use this list even if another is
        // opened meanwhile.
        val list = openList ?: return
        call(
            {
                // Only product, unit, min_quantity and price are sent per rate; the reply replaces
                // listItems while that list is still open.
                it.savePriceListItems(
                    list.id!!,
                    mapOf(
                        "items" to items.map { i ->
                            mapOf(
                                "product" to i.product,
                                "unit" to i.unit,
                                "min_quantity" to i.minQuantity,
                                "price" to i.price,
                            )
                        },
                    ),
                )
            },
            onSuccess = { out ->
                if (openList?.id == list.id) listItems = out
                setMessage("Rates saved.")
                load()
            },
        )
    }

    /** Assign a customer its own rate list (or clear it) and/or trade discount. */
    fun assign(party: PartyCacheEntity, list: PriceListDto?, discount: String) = call(
        {
            // Goes straight to ApiClient.service rather than the service passed in. A null list is
            // sent as "" to clear the customer's list, and a blank discount as "0". For example,
            // list Retail with discount "5" shows "Name: Retail, 5% trade discount.", while no
            // list and a blank discount show "Name: normal rates.".
            ApiClient.service.patchParty(
                party.id,
                mapOf(
                    "price_list" to (list?.id ?: ""),
                    "discount_percent" to discount.ifBlank { "0" },
                ),
            )
        },
        onSuccess = {
            setMessage(
                "${party.name}: ${list?.name ?: "normal rates"}" +
                    (if (discount.isNotBlank()) ", $discount% trade discount" else "") + ".",
            )
            load()
        },
    )
}
