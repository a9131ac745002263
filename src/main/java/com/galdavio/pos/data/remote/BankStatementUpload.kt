/*
 * Statement upload body holding the content, with force optional and null by default.
 */
package com.galdavio.pos.data.remote

data class BankStatementUpload(
    val content: String,
    val force: Boolean? = null,
)
