/*
 * Builds the More screen's menu as an ordered list of groups, each holding the rows the caller's
 * role and shop profile allow. buildMoreGroups asks PosPermissions for each right once, then fills
 * eight separate lists with buildList, always through the local row helper, which wraps MoreRow
 * and defaults the badge colour to primary blue. Each count argument turns into badge text only
 * when it is above zero, so zero and negative counts show no badge. The final listOf fixes the
 * group order as sales, field, purchases, stock, money, reports, settings, staff, whatever order
 * the lists were built in.
 */
package com.galdavio.pos.ui.more

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.AddShoppingCart
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.AssignmentReturn
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.HourglassBottom
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.theme.GaldavioColors
import com.galdavio.pos.util.PosPermissions

/**
 * Which rows each group holds, for this role and shop.
 *
 * Every row appears in one group only; rows that are switched off leave
 * their group, and groups left empty are dropped.
 *
 * [draftPurchasesCount] only sets the badge on the purchases row;
 * the row catalogue is otherwise untouched.
 */
fun buildMoreGroups(
    role: String,
    shop: StoreProfile.Profile,
    lowStockCount: Int = 0,
    draftPurchasesCount: Int = 0,
    receivablesCount: Int = 0,
    onlineShopOn: Boolean = false,
    onlineWaiting: Int = 0,
): List<MoreGroupRows> {
    // The rights are read into plain booleans once, so the many conditions below stay short;
    // canReviewCounters and canAccessStaff are the exceptions and are called inline where they are
    // used.
    val canInventory = PosPermissions.canAccessInventory(role)
    val canPurchases = PosPermissions.canAccessPurchases(role)
    val canKhata = PosPermissions.canAccessKhata(role)
    val canGstAudit = PosPermissions.canAccessGstAudit(role)
    val canSettings = PosPermissions.canAccessSettings(role)
    // Back-office access gates every sales row after UPI QR, and also decides whether a role
    // without inventory access gets the fallback stock-count row.
    val canBackOffice = PosPermissions.hasAnyBackOfficeAccess(role)
    val canAccounts = PosPermissions.canAccessAccounts(role)
    val canRun = PosPermissions.canRunBusiness(role)

    // Needs the online shop switched on and its feature enabled.
    val showOnlineOrders = onlineShopOn && shop.feature("online_shop")

    // Kept in a local so the row helper's default badge colour matches MoreRow's own default of
    // primary blue.
    val blue = GaldavioColors.primaryBlue

    // Passes its arguments to MoreRow by position, so their order must stay in step with MoreRow's
    // constructor: screen, title, subtitle, icon, badge, badgeColor.
    fun row(
        sub: MoreSubScreen,
        title: String,
        subtitle: String,
        icon: ImageVector,
        badge: String? = null,
        badgeColor: Color = blue,
    ) = MoreRow(sub, title, subtitle, icon, badge, badgeColor)

    // UPI QR is for anybody who takes money, so it sits outside the
    // back-office gate.
    val sales = buildList {
        // Added with no check, so the sales list is never empty and the sales group always
        // survives the final filter.
        add(
            row(
                sub = MoreSubScreen.UPI_QR, title = "UPI QR",
                subtitle = "Your shop's QR for any amount; share it",
                icon = Icons.Default.QrCode,
            )
        )
        // The badge comes from onlineWaiting: for example 3 gives "3 new" in amber, while 0 gives
        // null and the row shows no badge.
        if (showOnlineOrders) {
            add(
                row(
                    sub = MoreSubScreen.ONLINE_ORDERS,
                    title = "Online orders",
                    subtitle = "Orders from your online shop",
                    icon = Icons.Default.ShoppingBag,
                    badge = onlineWaiting.takeIf { it > 0 }?.let { "$it new" },
                    badgeColor = GaldavioColors.warningAmber,
                )
            )
        }
        // Every row below sits inside this gate, so canRun or canKhata alone adds nothing to sales
        // for a role that lacks back-office access.
        if (canBackOffice) {
        // Orders, Prices & offers and Deliveries all need canRun, and Deliveries also needs its
        // feature.
        if (canRun) add(
            row(
                sub = MoreSubScreen.ORDERS, title = "Orders",
                subtitle = "Sales orders, purchase orders, challans",
                icon = Icons.Default.Assignment,
            )
        )
        // Credit notes and the party ledger both follow khata access, so a role either gets both
        // rows or neither.
        if (canKhata) add(
            row(
                sub = MoreSubScreen.CREDIT_NOTES, title = "Credit notes",
                subtitle = "Returns and price corrections for customers",
                icon = Icons.Default.Receipt,
            )
        )
        // With receivablesCount of 4 the badge reads "4 to collect"; with 0 the takeIf yields null
        // and no badge is shown.
        if (canKhata) add(
            row(
                sub = MoreSubScreen.PARTY_KHATA, title = "Customers & suppliers",
                subtitle = "Who owes you, whom you owe",
                icon = Icons.Default.People,
                // Tinted green: money to collect, not a warning.
                badge = receivablesCount.takeIf { it > 0 }?.let { "$it to collect" },
                badgeColor = GaldavioColors.successGreen,
            )
        )
        // The second argument to feature is isDistributor(), which follows the same pattern the
        // field_sales group uses for its type-based default.
        if (canRun && shop.feature("deliveries", shop.isDistributor())) add(
            row(
                sub = MoreSubScreen.DELIVERIES, title = "Deliveries",
                subtitle = "Pick and ship trips, stops, settlement",
                icon = Icons.Default.LocalShipping,
            )
        )
        // Pricing needs only canRun inside the back-office gate; no feature flag is checked.
        if (canRun) add(
            row(
                sub = MoreSubScreen.PRICING, title = "Prices & offers",
                subtitle = "Offers, price lists, trade discounts",
                icon = Icons.Default.LocalOffer,
            )
        )
        }
    }

    // The whole group follows the field_sales feature, which is on by
    // default for distributors and wholesalers.
    val fieldSales = buildList {
        // This single check decides all four rows, so the field group always has either four rows
        // or none and is then dropped by the final filter.
        if (canRun && shop.feature("field_sales", shop.isDistributor() || shop.isWholesale())) {
            add(
                row(
                    sub = MoreSubScreen.FIELD_SALESMEN, title = "Salesmen",
                    subtitle = "Logins, the cash they hold, taking their cash",
                    icon = Icons.Default.Badge,
                )
            )
            add(
                row(
                    sub = MoreSubScreen.FIELD_BEATS, title = "Beats",
                    subtitle = "Routes: the shops each salesman visits on which days",
                    icon = Icons.Default.Route,
                )
            )
            add(
                row(
                    sub = MoreSubScreen.FIELD_VISITS, title = "Field visits",
                    subtitle = "Who visited which shop, and what came of it",
                    icon = Icons.Default.PinDrop,
                )
            )
            add(
                row(
                    sub = MoreSubScreen.FIELD_SHOPS, title = "New shops to approve",
                    subtitle = "Shops your salesmen added",
                    icon = Icons.Default.Storefront,
                )
            )
        }
    }

    // The group mixes two rights: purchase access gives the supplier rows, and accounts access
    // gives Expenses.
    val purchases = buildList {
        if (canPurchases) {
            // No badgeColor is passed, so the drafts badge uses the helper's default blue; for
            // example 2 drafts gives "2 drafts".
            add(
                row(
                    sub = MoreSubScreen.PURCHASE_INWARD, title = "Purchases",
                    subtitle = "Enter supplier bills and returns",
                    icon = Icons.Default.AddShoppingCart,
                    // Only when there are some.
                    badge = draftPurchasesCount.takeIf { it > 0 }?.let { "$it drafts" },
                )
            )
        }
        // This check repeats the one above, so Purchases and Debit notes always appear together.
        if (canPurchases) add(
            row(
                sub = MoreSubScreen.DEBIT_NOTES, title = "Debit notes",
                subtitle = "Goods or value taken back from suppliers",
                icon = Icons.Default.AssignmentReturn,
            )
        )
        // Money leaving the shop for things that are not stock.
        if (canAccounts) add(
            row(
                sub = MoreSubScreen.EXPENSES, title = "Expenses",
                subtitle = "Rent, electricity, wages and tea the shop pays",
                icon = Icons.Default.Receipt,
            )
        )
    }

    // Worked out before the stock list because it only picks between the two near-expiry rows
    // below; it needs canRun as well as the pharmacy feature.
    val pharmacyOn = canRun && shop.feature("pharmacy", shop.isPharmacy())

    // The stock group's rows depend on inventory access, canRun, and the repack, pharmacy and
    // batches features, each checked separately below.
    val stock = buildList {
        // With inventory access the role gets the full Stock row, whose amber badge shows
        // lowStockCount when it is above zero, followed by the stock-count tools.
        if (canInventory) {
            add(
                row(
                    sub = MoreSubScreen.INVENTORY, title = "Stock",
                    subtitle = "Items, prices, stock counts and labels",
                    icon = Icons.Default.Inventory2,
                    badge = lowStockCount.takeIf { it > 0 }?.let { "$it low stock" },
                    badgeColor = GaldavioColors.warningAmber,
                )
            )
            add(
                row(
                    sub = MoreSubScreen.STOCK_AUDIT, title = "Stock counts",
                    subtitle = "Cycle counts, missing stock, staff checks",
                    icon = Icons.Default.FactCheck,
                )
            )
        } else if (!canBackOffice) {
            // Reached only by a role with neither inventory nor back-office access; it opens the
            // same STOCK_AUDIT screen with a narrower subtitle. A back-office role without
            // inventory access gets no stock-count row at all.
            add(
                row(
                    sub = MoreSubScreen.STOCK_AUDIT, title = "Stock counts",
                    subtitle = "Counts given to you",
                    icon = Icons.Default.FactCheck,
                )
            )
        }
        // Branches needs only canRun, so it can appear in the stock group even when neither
        // stock-count row is shown.
        if (canRun) add(
            row(
                sub = MoreSubScreen.BRANCHES, title = "Branches",
                subtitle = "Every shop at a glance, stock between them",
                icon = Icons.Default.Store,
            )
        )
        // Repack needs both inventory access and the repack feature; canRun alone is not enough.
        if (canInventory && shop.feature("repack")) add(
            row(
                sub = MoreSubScreen.REPACK, title = "Repack or make",
                subtitle = "A sack into packets, items into a kit",
                icon = Icons.Default.Inventory2,
            )
        )
        // With pharmacy on, the row lists all of its tools; otherwise a
        // non-pharmacy shop that tracks batches still gets near expiry.
        if (pharmacyOn) {
            // At most one of the two PHARMACY rows is added; they open the same screen and differ
            // only in subtitle and icon.
            add(
                row(
                    sub = MoreSubScreen.PHARMACY, title = "Near expiry",
                    subtitle = "Batches, near expiry, H1 register, substitutes",
                    icon = Icons.Default.MedicalServices,
                )
            )
        } else if (canRun && !shop.isPharmacy() && shop.feature("batches")) {
            // The !isPharmacy() test means a pharmacy shop with the pharmacy feature off gets no
            // near-expiry row, even when batches is on.
            add(
                row(
                    sub = MoreSubScreen.PHARMACY, title = "Near expiry",
                    subtitle = "Batches running out, what to send back",
                    icon = Icons.Default.HourglassBottom,
                )
            )
        }
        // Insights follows inventory access only, so it sits last in the stock list whenever Stock
        // is present.
        if (canInventory) add(
            row(
                sub = MoreSubScreen.INSIGHTS, title = "Stock insights",
                subtitle = "What sells, what earns, what sits, what to order",
                icon = Icons.Default.Insights,
            )
        )
    }

    // The money group draws on two rights: accounts access and counter review.
    val money = buildList {
        if (canAccounts) add(
            row(
                sub = MoreSubScreen.ACCOUNTS, title = "Accounts",
                subtitle = "Ledgers, entries, day book, bank, aging and year end",
                icon = Icons.Default.MenuBook,
            )
        )
        // Counters & shifts is a money review tool, so it sits with money.
        if (PosPermissions.canReviewCounters(role)) {
            // Counters and Close the day share one check, so they always appear together and in
            // this order.
            add(
                row(
                    sub = MoreSubScreen.COUNTERS, title = "Counters & shifts",
                    subtitle = "Who is on each counter, the cash in its drawer and last closes",
                    icon = Icons.Default.PointOfSale,
                )
            )
            add(
                row(
                    sub = MoreSubScreen.DAY_CLOSE, title = "Close the day",
                    subtitle = "Count every drawer, keep a float, deposit the rest",
                    icon = Icons.Default.EventAvailable,
                )
            )
        }
        // Fixed assets needs only accounts access, while Cheques also needs its feature.
        if (canAccounts) {
            if (shop.feature("cheques")) add(
                row(
                    sub = MoreSubScreen.CHEQUES, title = "Cheques",
                    subtitle = "Post-dated cheques, deposits, clearing and bounces",
                    icon = Icons.Default.Payments,
                )
            )
            add(
                row(
                    sub = MoreSubScreen.FIXED_ASSETS, title = "Fixed assets",
                    subtitle = "Furniture, computers, vehicles and their depreciation",
                    icon = Icons.Default.Chair,
                )
            )
        }
    }

    // Both account-gated reports use the Insights icon, and so does Stock insights; only the title
    // tells them apart.
    val reports = buildList {
        if (canAccounts) add(
            row(
                sub = MoreSubScreen.SALES_BY_SALESMAN, title = "Sales by salesman",
                subtitle = "Bills, sales and commission for each person",
                icon = Icons.Default.Insights,
            )
        )
        if (canAccounts) add(
            row(
                sub = MoreSubScreen.MORE_REPORTS, title = "More reports",
                subtitle = "Cash flow, GSTR-9, TDS on purchases",
                icon = Icons.Default.Insights,
            )
        )
        // Only registered shops see GST returns; the subtitle is CMP-08 when isComposition() is
        // true and the GSTR-1/3B text otherwise.
        if (canGstAudit && shop.isRegistered()) add(
            row(
                sub = MoreSubScreen.GST_REPORTS, title = "GST returns",
                subtitle = if (shop.isComposition()) "CMP-08 tax on turnover"
                else "GSTR-1 and GSTR-3B figures",
                icon = Icons.Default.AccountBalance,
            )
        )
        // E-way bills needs canRun, a registered shop and the eway feature, all three.
        if (canRun && shop.isRegistered() && shop.feature("eway")) add(
            row(
                sub = MoreSubScreen.EWAYBILLS, title = "E-way bills",
                subtitle = "Goods moving above ₹50,000",
                icon = Icons.Default.LocalShipping,
            )
        )
    }

    // Rows in the settings group are gated one by one, so the group can hold anywhere from none to
    // all seven.
    val settings = buildList {
        if (canSettings) add(
            row(
                sub = MoreSubScreen.SETTINGS, title = "Settings",
                subtitle = "Shop details, printer, scanner, language",
                icon = Icons.Default.Settings,
            )
        )
        if (canSettings) add(
            row(
                sub = MoreSubScreen.BUSINESS_SETUP, title = "Business setup",
                subtitle = "Your business, branches, payments, staff logins and this device",
                icon = Icons.Default.Business,
            )
        )
        if (canAccounts) add(
            row(
                sub = MoreSubScreen.ACCOUNTS_USED, title = "Default accounts",
                subtitle = "Cash, bank, UPI and card, sales and purchases: where each goes",
                icon = Icons.Default.AccountTree,
            )
        )
        // The subtitle follows onlineShopOn alone, while the sales group's Online orders row also
        // needs the online_shop feature; so this row can describe a live page while Online orders
        // stays hidden.
        if (canRun) add(
            row(
                sub = MoreSubScreen.ONLINE_SHOP, title = "Online shop",
                subtitle = if (onlineShopOn) "Your page's link, look and delivery"
                else "Take orders on your own page and share it on WhatsApp",
                icon = Icons.Default.Storefront,
            )
        )
        if (canRun) add(
            row(
                sub = MoreSubScreen.IMPORT, title = "Bring in your data",
                subtitle = "From Vyapar, Marg, Busy or Excel",
                icon = Icons.Default.UploadFile,
            )
        )
        // The role is matched against the exact string "OWNER" rather than through PosPermissions,
        // so any other spelling or case gets neither Features nor Plan & payment.
        if (role == "OWNER") add(
            row(
                sub = MoreSubScreen.FEATURES, title = "Features",
                subtitle = "Switch the less common screens on or off",
                icon = Icons.Default.Tune,
            )
        )
        if (role == "OWNER") add(
            row(
                sub = MoreSubScreen.PLAN, title = "Plan & payment",
                subtitle = "Your free trial, and paying for Galdavio by UPI",
                icon = Icons.Default.Payments,
            )
        )
    }

    // A staff push opens this group.
    val staff = buildList {
        // The staff group holds at most this one row, so it is dropped whenever staff access is
        // denied.
        if (PosPermissions.canAccessStaff(role)) add(
            row(
                sub = MoreSubScreen.STAFF, title = "Staff & payroll",
                subtitle = "Attendance, advances and salaries",
                icon = Icons.Default.Badge,
            )
        )
    }

    // Groups are wrapped in the fixed order here, and only then are the empty ones removed, so the
    // surviving groups keep their relative order.
    return listOf(
        MoreGroupRows(MoreGroupId.SALES, sales),
        MoreGroupRows(MoreGroupId.FIELD, fieldSales),
        MoreGroupRows(MoreGroupId.PURCHASES, purchases),
        MoreGroupRows(MoreGroupId.STOCK, stock),
        MoreGroupRows(MoreGroupId.MONEY, money),
        MoreGroupRows(MoreGroupId.REPORTS, reports),
        MoreGroupRows(MoreGroupId.SETTINGS, settings),
        MoreGroupRows(MoreGroupId.STAFF, staff),
    ).filter { it.rows.isNotEmpty() }
}
