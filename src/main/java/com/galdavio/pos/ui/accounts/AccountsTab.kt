/*
 * Lists the Accounts tab's sub-sections, each with its display title; another tab stores one in
 * AccountsDeepLink.tab, or leaves it null for the default, to choose where Accounts opens next.
 */
package com.galdavio.pos.ui.accounts

/** The Accounts tab's sub-sections, with their display titles. */
enum class AccountsTab(val title: String) {
    TRIAL_BALANCE("Trial balance"),
    PROFIT_LOSS("Profit & loss"),
    BALANCE_SHEET("Balance sheet"),
    MONTHLY("By month"),
    CENTRES("Cost centres"),
    DAY_BOOK("Day book"),
    AGING("Aging"),
    BANK("Bank reconciliation"),
    GSTR2B("GSTR-2B"),
    EINVOICE("E-invoices"),
    LEDGERS("Ledgers"),
    RECURRING("Recurring"),
    EDIT_LOG("Edit log"),
    YEAR_END("Close the year"),
    BOOKS_CHECK("Books check"),
}
