package com.galdavio.pos.ui.components

import android.content.Context
import android.net.Uri
import com.galdavio.pos.util.ItemPhoto

// Prepares the picked photo's bytes through the shared ItemPhoto helper.
suspend fun photoPickerLoadBytes(context: Context, uri: Uri): ByteArray? = ItemPhoto.prepare(context, uri)
