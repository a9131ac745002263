package com.galdavio.pos.data.remote

import com.galdavio.pos.data.local.entities.ItemUnit
import com.galdavio.pos.data.local.entities.ModifierGroupLite
import com.galdavio.pos.data.local.entities.ProductCacheEntity

/** Map a product-cache wire row to the local Room shape. */
fun ProductCacheItemDto.toCacheEntity(): ProductCacheEntity = ProductCacheEntity(
    id = id,
    name = name,
    barcode = barcode ?: "",
    sku = sku ?: "",
    hsnCode = hsnCode ?: "",
    uom = uom,
    retailMrp = retailMrp,
    retailSellingPrice = retailSellingPrice,
    wholesaleRate = wholesaleRate,
    wholesaleMinQty = wholesaleMinQty,
    taxRate = taxRate,
    isTaxInclusive = isTaxInclusive,
    isExempt = isExempt,
    currentStock = branchStock ?: currentStock,
    categoryId = categoryId,
    categoryName = categoryName ?: "",
    purchasePrice = purchasePrice,
    reorderLevel = reorderLevel,
    reorderQty = reorderQty,
    imageUrl = imageUrl ?: "",
    unitsJson = ItemUnit.encode(units ?: emptyList()),
    pluCode = pluCode ?: "",
    schedule = schedule ?: "",
    salt = salt ?: "",
    manufacturer = manufacturer ?: "",
    trackInventory = trackInventory ?: true,
    showOnline = showOnline ?: true,
    parentId = parentId,
    variantLabel = variantLabel ?: "",
    variantCount = variantCount ?: 0,
    modifiersJson = ModifierGroupLite.encode(modifiers ?: emptyList()),
    hasRecipe = hasRecipe ?: false,
    variantSort = variantSort ?: 0,
    cessRate = cessRate ?: 0.0,
    cessPerUnit = cessPerUnit ?: 0.0,
    sold30d = sold30d ?: 0,
)
