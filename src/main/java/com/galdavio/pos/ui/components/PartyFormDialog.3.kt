package com.galdavio.pos.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.galdavio.pos.data.local.entities.PartyCacheEntity
import kotlinx.coroutines.launch

/**
 * Spaces are ignored and a blank number is accepted. "+91 98765 43210" loses "+91", leaving ten
 * digits, so it passes.
 */
private fun validMobile(v: String): Boolean {
    val t = v.filter { it != ' ' }
    if (t.isEmpty()) return true
    val digits = if (t.startsWith("+91")) t.drop(3) else t
    return digits.length == 10 && digits.all { it.isDigit() }
}

// ── Full New Party dialog → POST backend → caches locally → hands back the party ──

@Composable
fun NewPartyDialog(
    types: List<Pair<String, String>>,   // (code, label)
    initialName: String,
    onCreated: (PartyCacheEntity) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Types must not be empty, because first() throws on an empty list.
    val first = types.first().first

    val onSubmit: (Map<String, String>) -> Unit = { fields ->
        busy = true
        error = null
        scope.launch {
            val container = (context.applicationContext as GaldavioApplication).container
            // Network exceptions become a null response, so they take the same error path as a
            // failed status.
            val resp = runCatching { container.apiService.createParty(buildCreatePartyRequest(fields)) }.getOrNull()
            val body = resp?.body()
            if (resp?.isSuccessful != true || body == null) {
                error = serverError(resp)
                busy = false
                return@launch
            }
            // Cache immediately so search / the bill can use it without a wait.
            val dto = body.data ?: body
            // A failed cache write is ignored, because the party already exists on the backend and
            // is still handed back.
            runCatching { container.partyCacheDao.insertParty(dto.toEntity()) }
            busy = false
            onCreated(dto.toEntity())
        }
    }

    PartyFormDialog(
        dto = null,
        busy = busy,
        error = error,
        onSubmit = onSubmit,
        onDismiss = onDismiss,
        types = types,
        defaultType = first,
        initialName = initialName,
        onValueChange = { error = it },
    )
}
