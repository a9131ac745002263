package com.galdavio.pos.ui.components

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.PickDto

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

    /** Drops everything. */
    fun forget() = cache.clear()
}
