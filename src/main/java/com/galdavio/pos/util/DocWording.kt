package com.galdavio.pos.util

import com.galdavio.pos.data.store.StoreProfile

/**
 * The document title and its printed declaration for each document type.
 */
object DocWording {
    /**
     * Unknown types fall back to their name with underscores turned to spaces, e.g. "DEBIT_NOTE"
     * gives "DEBIT NOTE". The declaration for a bill of supply depends on the current store
     * profile.
     */
    fun title(docType: String): String = when (docType.uppercase()) {
        "TAX_INVOICE" -> "TAX INVOICE"
        "BILL_OF_SUPPLY" -> "BILL OF SUPPLY"
        "CASH_MEMO" -> "BILL / CASH MEMO"
        "ESTIMATE" -> "ESTIMATE / QUOTATION"
        else -> docType.replace('_', ' ').uppercase()
    }

    /** Printed statement for the document type; null for an unknown type. */
    fun declaration(docType: String): String? = when (docType.uppercase()) {
        "BILL_OF_SUPPLY" ->
            if (StoreProfile.current.isComposition())
                "Composition taxable person, not eligible to collect tax on supplies"
            else "GST-free goods (Rule 49)"
        "CASH_MEMO" -> "Not a GST invoice"
        "ESTIMATE" -> "Not a tax invoice"
        "TAX_INVOICE" -> "(Rule 46, CGST Rules)"
        else -> null
    }
}
