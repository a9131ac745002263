package com.galdavio.pos.ui.accounts

import android.content.Context
import android.net.Uri

/** Read a picked bank-statement file into a UTF-8 string; null if it can't be read. */

fun readBankStatement(context: Context, uri: Uri): String? = try {
    // A null stream or any exception, including permission errors, yields null.
    context.contentResolver.openInputStream(uri)
        ?.use { it.readBytes().toString(Charsets.UTF_8) }
} catch (_: Exception) { null }
