package com.galdavio.pos.ui.backoffice

import java.util.UUID

data class PLine(
    val key:         String  = UUID.randomUUID().toString(),
    // catalogue product (product line), or empty for a service ledger
    val productId:   String  = "",          // product_id when a catalogue product is picked
    val name:        String,                // product name, or the service ledger's name
    val uom:         String  = "PCS",
    val ledgerId:    String? = null,        // non-null for a service ledger (no product)
    val ledgerName:  String  = "",
    val qty:         String  = "1",         // quantity on the line
    val rate:        String  = "",          // purchase rate
    val discount:    String  = "",          // line discount (₹)
    val gst:         Double  = 0.0,         // total GST %
    val hsn:         String  = "",          // HSN / SAC code
    val taxable:     String  = "",          // optional taxable-value override
    // batch / MRP / selling price
    val batch:       String  = "",
    val expiry:      String  = "",
    val mfg:         String  = "",
    val mrp:         String  = "",
    val sell:        String  = "",
    // linked GRN (Goods Received Note): set when this line comes from a goods receipt
    val grnItemId:   String? = null,
    val grnNumber:   String  = "",
    val grnMax:      Double  = 0.0
) {
    /**
     * Blank or unparseable qty, rate or discount count as zero, and the discount comes off after
     * multiplying, so the result can go negative: qty "2", rate "50", discount "10" gives 90.
     */
    val amount: Double get() {
        val q = qty.toDoubleOrNull() ?: 0.0
        val r = rate.toDoubleOrNull() ?: 0.0
        return q * r - (discount.toDoubleOrNull() ?: 0.0)
    }
    val isService: Boolean get() = ledgerId != null
    /**
     * A blank service-line name falls back to the ledger name; product lines always show name as
     * is.
     */
    val title:     String  get() = if (isService) name.ifBlank { ledgerName } else name
}
