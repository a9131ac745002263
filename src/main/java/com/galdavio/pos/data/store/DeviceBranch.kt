package com.galdavio.pos.data.store

import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

// The store branch this device is linked to, kept in device-level
// preferences.
object DeviceBranch {
    private const val PREFS = "galdavio_device"
    /**
     * Null until init runs; until then reads return their defaults and writes are dropped.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val id: String? get() = prefs?.getString("branch_id", null)
    val name: String get() = prefs?.getString("branch_name", "") ?: ""

    // Unsaved form data per key, stored as a JSON string. Null clears it.
    fun draft(key: String): String? = prefs?.getString("draft_$key", null)

    fun saveDraft(key: String, json: String?) {
        prefs?.edit()?.apply {
            // Removing rather than writing an empty string makes draft return null afterwards.
            if (json == null) remove("draft_$key") else putString("draft_$key", json)
        }?.apply()
    }

    // Stable per-device id, generated once and then persisted.
    val deviceId: String
        get() {
            // Before init nothing is stored, so each read yields a new random id.
            prefs?.getString("device_id", null)?.let { return it }
            val fresh = UUID.randomUUID().toString()
            prefs?.edit()?.putString("device_id", fresh)?.apply()
            return fresh
        }

    // The counter this device serves.
    var counterLabel: String
        get() = prefs?.getString("counter_label", "") ?: ""
        set(v) { prefs?.edit()?.putString("counter_label", v)?.apply() }

    // Server id of the chosen counter; null removes it.
    var counterId: String?
        get() = prefs?.getString("counter_id", null)
        set(v) {
            prefs?.edit()?.apply { if (v == null) remove("counter_id") else putString("counter_id", v) }?.apply()
        }

    // Defaults to true when never set.
    var takesBills: Boolean
        get() = prefs?.getBoolean("takes_bills", true) ?: true
        set(v) { prefs?.edit()?.putBoolean("takes_bills", v)?.apply() }

    // setup_done:<firm> (or "home" without a firm) records that setup has
    // been completed. Without a firm, an existing counter also counts as
    // set up. A linked branch is always required.
    fun isSetUp(firm: String?): Boolean {
        if (id == null) return false
        // clear leaves setup_done flags in place, so linking a branch again restores the earlier
        // answer.
        return prefs?.getBoolean("setup_done:${firm ?: "home"}", false) == true ||
            (firm == null && counterId != null)
    }

    fun markSetUp(firm: String?, done: Boolean = true) {
        prefs?.edit()?.putBoolean("setup_done:${firm ?: "home"}", done)?.apply()
    }

    fun set(id: String?, name: String) {
        prefs?.edit()?.apply {
            if (id == null) remove("branch_id") else putString("branch_id", id)
            // The name is written even when the id is removed, so it can be non-empty while id is
            // null.
            putString("branch_name", name)
        }?.apply()
    }

    fun clear() {
        // Drafts, device id, the takes_bills choice and setup flags are kept.
        prefs?.edit()?.remove("branch_id")?.remove("branch_name")?.remove("counter_id")?.remove("counter_label")?.apply()
    }
}
