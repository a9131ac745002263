package com.galdavio.pos.data.remote

import com.google.gson.JsonParser
import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ProductCacheEntity
import com.galdavio.pos.data.store.DeviceBranch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/** The first message in a response's JSON error body, else [fallback]. */
private fun errorText(res: Response<*>, fallback: String): String {
    // Reading the error body can itself throw, so the whole read falls back too.
    return try {
        val body = res.errorBody()?.string().orEmpty()
        // Only the first field of a JSON object body is read, and for an array only its first
        // element. A non-JSON body, an empty array or a nested object makes this null, so the
        // fallback is used.
        val first = runCatching {
            val root = JsonParser.parseString(body).asJsonObject
            root.entrySet().firstOrNull()?.value?.let {
                if (it.isJsonArray) it.asJsonArray.firstOrNull()?.asString else it.asString
            }
        }.getOrNull()
        first ?: fallback
    } catch (_: Exception) {
        fallback
    }
}

/**
 * The category the item should save under. A newly-typed category is created
 * first (it won't exist yet server-side) and its id is what the item attaches to.
 * Returns the id to attach ([ItemFormData.categoryId], picked or freshly created)
 * plus an optional failure message; the message is null on success.
 */
private suspend fun ApiService.resolveCategory(form: ItemFormData): Pair<String?, String?> {
    val newName = form.newCategoryName ?: return form.categoryId to null
    val res = createCategory(CategoryDto(name = newName))
    val created = res.body()?.id
    return if (res.isSuccessful && created != null) created to null
    else null to errorText(res, "Could not create the category.")
}

/**
 * Apply the photo half of a save after the item itself exists. A picked photo
 * is uploaded; a removal clears it. Returns the entity to keep, with [imageUrl]
 * reflecting the result, plus a note when the photo step failed.
 */
private suspend fun ApiService.applyPhoto(
    entity: ProductCacheEntity, form: ItemFormData,
): Pair<ProductCacheEntity, String?> {
    val failed = "Saved, but the photo didn't upload (no connection)."
    // A picked photo wins over removal: this branch always returns, so when both are set the old
    // image is replaced and never deleted.
    form.photo?.let { bytes ->
        return try {
            val part = MultipartBody.Part.createFormData(
                name = "image",
                filename = "photo.jpg",
                body = bytes.toRequestBody("image/jpeg".toMediaType()),
            )
            val res = uploadProductImage(entity.id, part)
            val url = res.body()?.imageUrl
            if (res.isSuccessful && url != null) entity.copy(imageUrl = url) to null
            else entity to "Saved, but the photo didn't upload (${errorText(res, res.code().toString())})."
        } catch (_: Exception) {
            entity to failed
        }
    }
    if (form.removePhoto) {
        return try {
            val res = deleteProductImage(entity.id)
            // On success the cached URL is cleared so the item no longer shows the old image.
            if (res.isSuccessful) entity.copy(imageUrl = "") to null
            else entity to "Saved, but the photo wasn't removed."
        } catch (_: Exception) {
            entity to failed
        }
    }
    return entity to null
}

/**
 * A missing price is filled from the other, e.g. mrp 0 and selling 50 send both as 50. A unit of "
 * kg " is sent as "KG", and a blank one as "PCS".
 */
private fun ItemFormData.toRequest(category: String?) = CreateProductRequest(
    name = name.trim(),
    barcode = barcode.trim(),
    sku = sku.trim(),
    hsnCode = hsnCode.trim(),
    uom = uom.trim().ifBlank { "PCS" }.uppercase(),
    purchasePrice = costPrice,
    retailMrp = if (mrp > 0) mrp else sellingPrice,
    retailSellingPrice = if (sellingPrice > 0) sellingPrice else mrp,
    wholesaleRate = wholesaleRate,
    taxRate = taxRate,
    isTaxInclusive = isTaxInclusive,
    category = category,
    reorderLevel = reorderLevel,
    reorderQty = reorderQty,
    pluCode = pluCode.trim(),
    salt = salt.trim(),
    manufacturer = manufacturer.trim(),
    schedule = schedule,
    customFields = customFields,
    showOnline = showOnline,
    trackInventory = trackInventory,
    cessRate = cessRate,
    cessPerUnit = cessPerUnit,
)

/**
 * Update an existing item with the form's full master data and return the
 * refreshed cache entity plus an optional message. Stock is preserved from
 * [existing]. On failure the entity is null and the message says why.
 */
suspend fun ApiService.updateCatalogItem(
    existing: ProductCacheEntity,
    form: ItemFormData,
): Pair<ProductCacheEntity?, String?> {
    return try {
        val (category, catError) = resolveCategory(form)
        // A category created by resolveCategory is not rolled back if the item save below fails.
        if (catError != null) return null to catError
        val res = updateProduct(existing.id, form.toRequest(category))
        val dto = res.body()
        if (!res.isSuccessful || dto == null) {
            return null to errorText(res, "Could not save the item (${res.code()}).")
        }
        // Keep the cached stock level; fall back to the typed category name
        // when the response doesn't carry one.
        val entity = dto.toCacheEntity().copy(
            currentStock = existing.currentStock,
            categoryName = dto.categoryName ?: (form.newCategoryName ?: ""),
        )
        // The photo step needs the saved item's id, so it runs only after the update succeeded. A
        // photo failure still returns the entity.
        applyPhoto(entity, form)
    } catch (_: Exception) {
        // This also catches exceptions thrown while creating a new category.
        null to "No connection — the changes were not saved."
    }
}

/**
 * Delete an item. Null on success, else a user-facing reason.
 */
suspend fun ApiService.deleteCatalogItem(id: String): String? {
    return try {
        val res = deleteProduct(id)
        if (res.isSuccessful) null else errorText(res, "Could not delete the item (${res.code()}).")
    } catch (_: Exception) {
        "No connection — the item was not deleted."
    }
}

/**
 * Create an item from the form. A newly-typed category is created first and
 * the item attaches to it. A positive [ItemFormData.openingStock] on a
 * stock-tracked item is then applied as an OPENING stock adjustment on the
 * device's branch, and each pack size is saved as a unit. Returns the new cache
 * entity (stock reflecting an applied opening stock) plus an optional note; on
 * failure the entity is null and the note says why.
 */
suspend fun ApiService.createCatalogItem(
    form: ItemFormData,
): Pair<ProductCacheEntity?, String?> {
    return try {
        val (category, catError) = resolveCategory(form)
        if (catError != null) return null to catError
        val res = createProduct(form.toRequest(category))
        val dto = res.body()
        if (!res.isSuccessful || dto == null) {
            // Unlike update, the raw error body (at most 160 characters) is shown as is; the coded
            // fallback is used only when the error body is missing or blank.
            val msg = runCatching { res.errorBody()?.string()?.take(160) }.getOrNull()
            return null to (msg?.takeIf { it.isNotBlank() } ?: "Could not create the item (${res.code()}).")
        }

        var entity = dto.toCacheEntity()
        var note: String? = null

        // Opening stock → one OPENING adjustment against the new item's id.
        // Skipped when stock isn't tracked for this item.
        if (form.openingStock > 0 && form.trackInventory) {
            try {
                val adj = adjustProductStock(
                    dto.id,
                    StockAdjustmentRequest(
                        branchId = DeviceBranch.id,
                        adjustmentType = "OPENING",
                        quantityDelta = form.openingStock,
                        notes = "Opening stock",
                    ),
                )
                if (adj.isSuccessful) {
                    entity = entity.copy(currentStock = form.openingStock)
                } else {
                    note = "Item created, but opening stock was not applied " +
                        "(${adj.code()}). Use Adjust stock to set it."
                }
            } catch (_: Exception) {
                note = "Item created, but opening stock was not applied (no connection). " +
                    "Use Adjust stock to set it."
            }
        }

        // Alternate pack sizes → save each via the growth API and cache the
        // saved ones on the item. Packs that fail are listed in the note.
        if (form.packs.isNotEmpty()) {
            val saved = mutableListOf<ItemUnit>()
            val failed = mutableListOf<String>()
            form.packs.forEach { p ->
                val r = try {
                    ApiClient.growth().createUnit(
                        ProductUnitDto(
                            productId = dto.id,
                            name = p.name.trim(),
                            factor = p.factor.toString(),
                            barcode = p.barcode.trim(),
                            sellingPrice = p.sellingPrice.toString(),
                        ),
                    )
                } catch (_: Exception) {
                    null
                }
                val u = r?.body()
                if (r != null && r.isSuccessful && u?.id != null) {
                    saved += ItemUnit(
                        id = u.id,
                        name = u.name,
                        factor = u.factor.toDoubleOrNull() ?: p.factor,
                        barcode = u.barcode,
                        sellingPrice = u.sellingPrice.toDoubleOrNull() ?: 0.0,
                        wholesalePrice = u.wholesalePrice.toDoubleOrNull() ?: 0.0,
                    )
                } else {
                    failed += p.name
                }
            }
            // The cached units hold only the packs the server accepted.
            if (saved.isNotEmpty()) entity = entity.copy(unitsJson = ItemUnit.encode(saved))
            if (failed.isNotEmpty()) {
                // For example, "Item created. Not saved: Box, Case (add them again from the
                // item)." Any opening-stock note is kept in front.
                note = "${note ?: "Item created."} Not saved: " +
                    "${failed.joinToString()} (add them again from the item)."
            }
        }

        val (finalEntity, photoNote) = applyPhoto(entity, form)
        // Only one note reaches the caller: an opening-stock or pack note hides any photo failure,
        // which shows only when nothing earlier went wrong.
        finalEntity to (note ?: photoNote)
    } catch (_: Exception) {
        null to "No connection — the item was not created."
    }
}
