package com.galdavio.pos.ui.accounts

import android.content.Context
import android.net.Uri

/** Read a picked GSTR-2B file as raw bytes; null if it can't be read. */

fun readGstr2bBytes(context: Context, uri: Uri): ByteArray? = try {
    // Reads the whole file into memory; any failure yields null.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
} catch (_: Exception) { null }
