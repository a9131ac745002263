package com.galdavio.pos.ui.imports

import com.google.gson.Gson

/**
 * Which field of the import each column of the file holds (column header → field key), when the
 * person maps the columns instead of leaving it to the server. It goes with the upload as JSON.
 */
data class ColumnMapping(val columns: Map<String, String>) {
    fun json(): String = Gson().toJson(columns)

    companion object {
        /** The fields a column can hold; "" leaves the column out. */
        val FIELDS = listOf(
            "" to "Leave out", "name" to "Name", "code" to "Code", "barcode" to "Barcode", "category" to "Category",
            "hsn" to "HSN", "gst_rate" to "GST %", "unit" to "Unit", "price" to "Selling price", "mrp" to "MRP",
            "cost" to "Cost", "stock" to "Stock", "batch" to "Batch", "expiry" to "Expiry", "phone" to "Phone",
            "gstin" to "GSTIN", "balance" to "Balance", "bill_number" to "Bill number", "bill_date" to "Bill date",
            "amount" to "Amount",
        )

        /**
         * The column headers of a CSV file: its first line, split on commas (or semicolons or tabs,
         * whichever it has most of). A file that isn't text (an Excel workbook) has none to show.
         */
        fun headersOf(bytes: ByteArray): List<String> {
            val line = bytes.decodeToString().removePrefix("\uFEFF").lineSequence().firstOrNull().orEmpty()
            if (line.any { it.code < 9 }) return emptyList()
            val sep = listOf(',', ';', '\t').maxBy { c -> line.count { it == c } }
            return line.split(sep).map { it.trim().trim('"') }.filter { it.isNotEmpty() }
        }
    }
}
