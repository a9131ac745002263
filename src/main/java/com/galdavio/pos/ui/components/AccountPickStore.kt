package com.galdavio.pos.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.PickAccountDto
import com.galdavio.pos.data.remote.PickDto
import com.galdavio.pos.data.remote.problem

/**
 * Remembers the account picks per `kinds` for the process, so the same pick list isn't
 * re-fetched and cached rows render instantly. Cleared with [forget].
 */
object AccountPickStore {
    /**
     * Keyed by the exact kinds string; as snapshot state, composables reading an entry recompose
     * when it is stored or cleared.
     */
    val cache: SnapshotStateMap<String, PickDto> = mutableStateMapOf()

    /** Returns the pick for [kinds] — from cache unless [force], else fetched and cached.
     *  Null when the call fails or returns no body. */
    suspend fun load(kinds: String, force: Boolean = false): PickDto? {
        if (!force) cache[kinds]?.let { return it }
        return try {
            // Only non-null bodies are stored, so a failed forced reload keeps the previous entry.
            ApiClient.service.pickAccounts(kinds).body()?.also { cache[kinds] = it }
        } catch (e: Exception) { null }
    }

    /**
     * Makes the account [name] under [groupId] (with [phone] for a customer or supplier), as
     * newAccountDialogSubmit does, and reloads the picks for [kinds]. Throws with the server's
     * message when it isn't made.
     */
    suspend fun create(kinds: String, name: String, groupId: String, phone: String): PickAccountDto {
        val res = ApiClient.service.createAccount(mapOf("kinds" to kinds, "name" to name, "group_id" to groupId, "phone" to phone))
        val made = res.body()
        if (!res.isSuccessful || made == null) throw IllegalStateException(res.problem())
        forget()
        load(kinds, true)
        return made
    }

    /** Drops everything. */
    fun forget() = cache.clear()
}
