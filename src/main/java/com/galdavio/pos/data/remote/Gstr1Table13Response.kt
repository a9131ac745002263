/*
 * Wraps the issued-document series rows, read from the JSON key documents.
 */
package com.galdavio.pos.data.remote

data class Gstr1Table13Response(
    val documents: List<Gstr1DocItem>,
)
