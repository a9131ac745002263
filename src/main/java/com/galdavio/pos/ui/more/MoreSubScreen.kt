/*
 * Enum of the sub-screens inside More, each constant holding the readable title shown for it.
 */
package com.galdavio.pos.ui.more

/**
 * The title is kept apart from the constant's name because the two can differ, as ACCOUNTS_USED
 * shows "Default accounts", so any code showing a screen's name should read title.
 */
enum class MoreSubScreen(val title: String) {
    INVENTORY("Inventory & Stocktake"),
    PURCHASE_INWARD("Purchase Inward"),
    PARTY_KHATA("Customers & suppliers"),
    GST_REPORTS("GST & Tax Audit"),
    ACCOUNTS("Accounts"),
    CHEQUES("Cheques"),
    FIXED_ASSETS("Fixed assets"),
    ACCOUNTS_USED("Default accounts"),
    STAFF("Staff & payroll"),
    BRANCHES("Branches"),
    COUNTERS("Counters & shifts"),
    DAY_CLOSE("Close the day"),
    SHORTAGES("Cash shortages"),
    EXPENSES("Expenses"),
    STOCK_AUDIT("Stock audit"),
    INSIGHTS("Stock insights"),
    REPACK("Repack or make"),
    CREDIT_NOTES("Credit notes"),
    DEBIT_NOTES("Debit notes"),
    UPI_QR("UPI QR"),
    ORDERS("Orders"),
    ONLINE_ORDERS("Online orders"),
    ONLINE_SHOP("Online shop"),
    EWAYBILLS("E-way bills"),
    PRICING("Prices & offers"),
    PHARMACY("Pharmacy"),
    DELIVERIES("Deliveries"),
    FIELD_SALESMEN("Salesmen"),
    FIELD_SHOPS("New shops to approve"),
    FIELD_VISITS("Field visits"),
    FIELD_BEATS("Beats"),
    IMPORT("Bring in your data"),
    MORE_REPORTS("More reports"),
    SALES_BY_SALESMAN("Sales by salesman"),
    BUSINESS_SETUP("Business setup"),
    FEATURES("Features"),
    PLAN("Plan & payment"),
    HELP("Help & feedback"),
    SETTINGS("Hardware & POS Settings"),
    /**
     * values() and entries return the constants in declaration order, so adding or moving one
     * changes the order of anything that iterates them.
     */
    ALERTS("Alerts")
}
