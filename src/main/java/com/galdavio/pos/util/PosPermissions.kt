/*
 * Answers which back-office screens a PIN session role may open. Some screens are granted outright
 * to fixed role names and otherwise fall back to the store profile's action check. Accounts,
 * staff, settings, business and counter review depend on the role name alone.
 */
package com.galdavio.pos.util

import com.galdavio.pos.data.store.StoreProfile

/**
 * Role-based capability checks for PIN sessions.
 */
object PosPermissions {

    /**
     * role may be null, and the answer then rests entirely on the store profile.
     */
    fun can(role: String?, action: String): Boolean {
        return StoreProfile.current.can(role, action)
    }

    fun canAccessDashboard(role: String) =
        role in listOf("OWNER", "MANAGER", "ACCOUNTANT") || can(role, "reports")

    fun canAccessInventory(role: String) =
        role in listOf("OWNER", "MANAGER") || can(role, "edit_items")

    fun canAccessPurchases(role: String) = can(role, "purchases")

    fun canAccessKhata(role: String) =
        role in listOf("OWNER", "MANAGER", "ACCOUNTANT") || can(role, "collect_payments")

    fun canAccessGstAudit(role: String) =
        role in listOf("OWNER", "MANAGER", "ACCOUNTANT") || can(role, "reports")

    fun canAccessAccounts(role: String) =
        role in listOf("OWNER", "MANAGER", "ACCOUNTANT")

    fun canAccessStaff(role: String) =
        role in listOf("OWNER", "MANAGER", "ACCOUNTANT")

    fun canAccessSettings(role: String) = role in listOf("OWNER", "MANAGER")

    fun canRunBusiness(role: String) = role in listOf("OWNER", "MANAGER")

    fun canReviewCounters(role: String) = role in listOf("OWNER", "MANAGER")

    /**
     * True if any of these six checks passes. Accounts and staff are not among them, so an
     * ACCOUNTANT qualifies through the dashboard check.
     */
    fun hasAnyBackOfficeAccess(role: String) =
        canAccessDashboard(role) ||
        canAccessInventory(role) ||
        canAccessPurchases(role) ||
        canAccessKhata(role) ||
        canAccessGstAudit(role) ||
        canAccessSettings(role)
}
