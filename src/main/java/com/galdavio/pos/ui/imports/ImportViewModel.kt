/*
 * Uploads a file as a multipart import request and holds the server's ImportResult in Compose
 * state for the screen to observe. send builds the file part plus the commit flag, party type and
 * optional mapping parts, and passes the upload to the inherited call helper. That helper's second
 * lambda stores the result and then runs onDone. template fetches a template file's raw bytes.
 */
package com.galdavio.pos.ui.imports

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.ImportResult
import com.galdavio.pos.ui.components.ApiViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ImportViewModel : ApiViewModel() {
    var result by mutableStateOf<ImportResult?>(null)

    fun send(
        kind: String,
        name: String,
        bytes: ByteArray,
        commit: Boolean,
        partyType: String,
        onDone: () -> Unit = {},
        overrideMapping: ColumnMapping? = null,
    ) {
        val part = MultipartBody.Part.createFormData(
            "file", name, bytes.toRequestBody("application/octet-stream".toMediaType())
        )
        val text = "text/plain".toMediaType()
        call({
            api.importFile(
                kind, part,
                commit.toString().toRequestBody(text),
                partyType.toRequestBody(text),
                overrideMapping?.json()?.toRequestBody("application/json".toMediaType()),
            )
        }) {
            result = it
            // Only a committed import sets a summary message. For created 3, updated 2 and skipped
            // 1 it reads "Imported: 3 new, 2 updated, 1 skipped."; with skipped 0 it ends after
            // "updated.".
            if (commit) message = "Imported: ${it.created} new, ${it.updated} updated" +
                    if (it.skipped > 0) ", ${it.skipped} skipped." else "."
            onDone()
        }
    }

    /** Downloads the import template for [kind]; null when the request fails or has no body. */
    suspend fun template(kind: String): ByteArray? =
        runCatching { api.importTemplate(kind).body()?.bytes() }.getOrNull()
}
