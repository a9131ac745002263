package com.galdavio.pos.data.local

import com.galdavio.pos.data.local.dao.ProductCacheDao
import com.galdavio.pos.ui.scanner.WeighedBarcode

/**
 * Resuelve un código de barras contra el catálogo cacheado, en este orden:
 * exacto → SKU → código de unidad-de-compra → PLU de balanza.
 */
suspend fun ProductCacheDao.resolveBarcode(
    raw: String,
    scalePrefix: String = "",   // en blanco = autodetecta (los 2 primeros dígitos si empieza con "2")
    scaleMode: String = "WEIGHT",
): CatalogScan? {
    val code = raw.trim().ifEmpty { return null }

    // 1) código exacto · 2) SKU
    findByBarcode(code)?.let { return CatalogScan(it) }
    findBySku(code)?.let { return CatalogScan(it) }

    // 3) código-de-barras de una UNIDAD-DE-COMPRA → ítem base con la unidad encontrada.
    findByUnitBarcode(code)?.let { p ->
        val u = p.units.find { it.barcode == code }
        // If no unit carries this exact barcode, the scan falls through to the scale-PLU lookup.
        if (u != null) return CatalogScan(p, unit = u)
    }

    // 4) PLU de balanza.
    val prefix = when {
        scalePrefix.isNotBlank() -> scalePrefix
        // With no configured prefix, codes starting with "2" use their first two digits; all
        // others get an empty prefix.
        code.startsWith("2") -> code.take(2)
        else -> ""
    }
    val w = WeighedBarcode.parse(code, prefix, scaleMode) ?: return null
    // Retries the PLU left-padded with zeros to 12 − prefix length − 5 digits; with prefix "20"
    // that is 5, so "123" becomes "00123".
    val product = findByPlu(w.plu)
        ?: findByPlu(w.plu.padStart(12 - prefix.length - 5, '0'))
        ?: findByBarcode(w.itemCode)   // fallback: el código completo del PLU
        ?: findBySku(w.plu)
        ?: return null
    // Cantidad: kilos del código, o importe / precio unitario redondeado a 3 decimales, o 1.
    val qty = w.kilograms
        ?: w.price?.let { val ppu = product.retailSellingPrice; if (ppu > 0.0) Math.round(it / ppu * 1000) / 1000.0 else null }
        ?: 1.0
    return CatalogScan(product, qty)
}
