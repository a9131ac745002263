/*
 * Looks up fixed bill wording by key and returns it in English, Hindi or both joined by a slash,
 * depending on a language code. One private table holds the pair for every key, and the single
 * lookup method picks which half to show, so adding a label means only adding a table entry.
 * Unknown keys and unknown language codes both still produce readable output instead of failing.
 */
package com.galdavio.pos.data.store

/**
 * Bilingual label pool for printed bills: every static word on a printed bill
 * maps to an English label plus a Hindi label, rendered per the print
 * language (en | hi | both).
 */
object PrintLabels {

    /**
     * Each value holds the English text first and the Hindi text second, and t depends on that
     * order. Keys are the identifiers callers pass in, and two keys may share a translation, as
     * item and items do in Hindi.
     */
    private val words: Map<String, Pair<String, String>> = mapOf(
        // Document titles
        "tax_invoice" to ("Tax invoice" to "कर बीजक"),
        "bill_of_supply" to ("Bill of supply" to "आपूर्ति बिल"),
        "estimate" to ("Estimate" to "अनुमान"),
        "cash_memo" to ("Cash memo" to "कैश मेमो"),
        "bill" to ("Bill" to "बिल"),
        // Header / meta
        "original_recipient" to ("Original for recipient" to "प्राप्तकर्ता की प्रति"),
        "number" to ("Bill no." to "बिल संख्या"),
        "date" to ("Date" to "दिनांक"),
        "place_of_supply" to ("Place of supply" to "आपूर्ति का स्थान"),
        "bill_to" to ("Bill to" to "ग्राहक"),
        "cash_customer" to ("Cash customer" to "नकद ग्राहक"),
        "billed_by" to ("Billed by" to "बिल बनाया"),
        "ph" to ("Ph" to "फोन"),
        "state" to ("State" to "राज्य"),
        // Column headers
        "item" to ("Item" to "सामान"),
        "hsn" to ("HSN/SAC" to "एचएसएन"),
        "qty" to ("Qty" to "मात्रा"),
        "rate" to ("Rate" to "दर"),
        "mrp" to ("MRP" to "अधिकतम मूल्य"),
        "disc" to ("Disc." to "छूट"),
        "taxable" to ("Taxable" to "कर योग्य"),
        "gst" to ("GST" to "जीएसटी"),
        "amount" to ("Amount" to "राशि"),
        "total" to ("Total" to "कुल"),
        "amount_in_words" to ("Amount in words" to "शब्दों में राशि"),
        // Totals block
        "taxable_value" to ("Taxable value" to "कर योग्य मूल्य"),
        "cgst" to ("CGST" to "सीजीएसटी"),
        "sgst" to ("SGST" to "एसजीएसटी"),
        "igst" to ("IGST" to "आईजीएसटी"),
        "cess" to ("Cess" to "उपकर"),
        "total_tax" to ("Total tax" to "कुल कर"),
        "discount_given" to ("Discount given" to "दी गई छूट"),
        "round_off" to ("Round off" to "पूर्णांक"),
        "paid" to ("Paid" to "चुकाया"),
        "on_credit" to ("On credit" to "क्रेडिट पर"),
        "balance_due" to ("Balance due" to "बकाया राशि"),
        // Payment / UPI
        "pay_to" to ("Pay to" to "भुगतान करें"),
        "scan_to_pay" to ("Scan to pay" to "भुगतान के लिए स्कैन करें"),
        // Footer
        "terms" to ("Terms" to "शर्तें"),
        "certified" to (
            "Certified that the particulars given above are true and correct."
                to "प्रमाणित किया जाता है कि ऊपर दिया गया विवरण सही है।"
            ),
        "customer_signature" to ("Customer's signature" to "ग्राहक के हस्ताक्षर"),
        "on_account_of" to ("on account" to "खाते में"),
        "for" to ("For" to "के लिए"),
        "authorised_signatory" to ("Authorised signatory" to "अधिकृत हस्ताक्षरकर्ता"),
        "irn" to ("IRN" to "आईआरएन"),
        "ack_no" to ("Ack no." to "पावती संख्या"),
        "ack_date" to ("Ack date" to "पावती तिथि"),
        "items" to ("Items" to "सामान"),
        "buyer" to ("Buyer" to "खरीदार"),
        "batch" to ("Batch" to "बैच"),
        "details" to ("Bill details" to "बिल विवरण"),
        "cashier" to ("Cashier" to "कैशियर")
    )

    fun t(key: String, language: String): String {
        // A missing key returns the key itself, so t("foo", "hi") prints foo on the bill instead
        // of throwing or leaving a blank.
        val pair = words[key] ?: return key
        // Only the exact codes hi and both are treated specially; any other code, including en or
        // an unrecognised value, gives English. For example, t("bill", "both") returns Bill / बिल,
        // and t("bill", "fr") returns Bill.
        return when (language) {
            "hi" -> pair.second
            "both" -> "${pair.first} / ${pair.second}"
            else -> pair.first
        }
    }
}
