/*
 * Saves a party form to the server, patching the party being edited or creating a new one, then
 * updates the Khata state and shows the saved party.
 */
package com.galdavio.pos.ui.khata

import com.galdavio.pos.data.remote.PartyDetailDto
import kotlinx.coroutines.flow.update

internal suspend fun KhataViewModel.savePartyRequest(editing: PartyDetailDto?, fields: Map<String, Any>) {
    try {
        val savedId = if (editing != null) {
            val res = api.patchParty(editing.id, fields)
            // A failed response clears saving and shows the server's error text, and the early
            // return skips the refresh and reopen.
            if (!res.isSuccessful) {
                _state.update { it.copy(saving = false, error = errorText(res.errorBody()?.string(), res.code())) }
                return
            }
            editing.id
        } else {
            val res = api.createPartyRaw(fields)
            if (!res.isSuccessful) {
                _state.update { it.copy(saving = false, error = errorText(res.errorBody()?.string(), res.code())) }
                return
            }
            // A successful create with no body gives a null id, so the list still refreshes but no
            // party is opened.
            res.body()?.id
        }
        _state.update {
            it.copy(editing = null, adding = false, saving = false, notice = "Saved.")
        }
        // Refresh the list and open the saved party so the change is visible.
        refreshList()
        if (savedId != null) openParty(savedId)
    } catch (e: Exception) {
        _state.update { it.copy(saving = false, error = "Can't reach the server — nothing was saved.") }
    }
}
