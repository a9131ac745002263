package com.galdavio.pos.data.remote

/** The portal's e-invoice response file, posted as text. */
data class EInvoiceUpload(val content: String)
