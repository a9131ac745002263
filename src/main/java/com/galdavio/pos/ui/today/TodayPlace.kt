package com.galdavio.pos.ui.today

/** Where a Today work-queue row drills to. */
enum class TodayPlace {
    /**
     * This is a separate type from TodayAction, though ONLINE_ORDERS and STAFF appear in both.
     */
    REORDER, EXPIRY, CUSTOMERS, SUPPLIERS, ONLINE_ORDERS, SHIFTS, STAFF,
    CHEQUES, SHORTAGES, FIELD_SHOPS, FIELD_CASH,
}
