/*
 * Holds one business profile for the whole app as Compose state, saves it to SharedPreferences and
 * refreshes it from the server. init loads the saved values into the state, update replaces the
 * state and writes every field back under the same keys, and refresh maps the first business
 * returned by the API into a Profile and passes it to update. Until init runs, the profile holds
 * only defaults and update changes memory alone, because there is nowhere to save. stateFor and
 * upiLink read whatever profile is current.
 */
package com.galdavio.pos.data.store

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.BusinessDto
import com.galdavio.pos.util.UpiLink

/**
 * Fetches and caches the business profile.
 */
object StoreProfile {

    /**
     * An immutable snapshot whose defaults match the fallbacks init uses for missing keys; a
     * change means building a new Profile (for example with copy) and passing it to update.
     */
    data class Profile(
        val name: String = "",
        val tradeName: String = "",
        val gstin: String = "",
        val address: String = "",
        val city: String = "",
        val pincode: String = "",
        val stateCode: String = "",
        val phone: String = "",
        val upiId: String = "",
        val registrationType: String = "REGULAR",
        val compositionCategory: String = "TRADER",
        val businessType: String = "KIRANA",
        val scalePrefix: String = "",
        val scaleMode: String = "WEIGHT",
        val drugLicence: String = "",
        val fssai: String = "",
        val pharmacist: String = "",
        val staffPermissions: Map<String, Boolean> = emptyMap(),
        val onlinePayments: Boolean = false,
        val allowNegativeStock: Boolean = false,
        val invoiceTerms: String = "",
        val invoiceDeclaration: String = "",
        val printSettings: PrintSettings = PrintSettings(),
        val features: Map<String, Boolean> = emptyMap(),
    ) {
        /**
         * Feature-flag read; a flag missing from the map falls back to
         * [default], which is enabled unless the caller says otherwise.
         */
        fun feature(key: String, default: Boolean = true): Boolean =
            features[key] ?: default

        /**
         * The match is exact and case-sensitive, so "pharmacy" is not a pharmacy.
         */
        fun isPharmacy(): Boolean = businessType == "PHARMACY"

        fun isWholesale(): Boolean = businessType == "WHOLESALE"
        fun isDistributor(): Boolean = businessType == "DISTRIBUTOR"

        /**
         * A property rather than a function, but the same exact string comparison as the helpers
         * above.
         */
        val isRestaurant: Boolean get() = businessType == "RESTAURANT"

        /**
         * Staff permission check. Owner and manager can do anything; an
         * accountant gets a fixed back-office set; any other role follows the
         * stored staff permissions, with a default set for unlisted actions.
         */
        fun can(role: String?, action: String): Boolean = when (role) {
            "OWNER", "MANAGER" -> true
            // Accountant: back-office actions only.
            "ACCOUNTANT" -> action in setOf(
                "purchases", "see_cost", "reports", "collect_payments",
            )
            else -> staffPermissions[action] ?: (action in setOf(
                "returns", "credit_sales", "collect_payments", "purchases",
                "edit_items", "transfers",
            ))
        }

        /**
         * A COMPOSITION profile also counts as registered, since isRegistered is false only for
         * the exact value UNREGISTERED; unknown values also count as registered.
         */
        fun isComposition(): Boolean = registrationType == "COMPOSITION"
        /** Registered (GSTIN declared) vs unregistered. */
        fun isRegistered(): Boolean = registrationType != "UNREGISTERED"
        /** A regular taxpayer charges GST; composition / unregistered don't. */
        val isRegularGst: Boolean get() = registrationType == "REGULAR"

        /** Invoice types this business may issue. */
        val allowedDocTypes: List<String> get() = when (registrationType) {
            "COMPOSITION" -> listOf("BILL_OF_SUPPLY", "ESTIMATE")
            "UNREGISTERED" -> listOf("CASH_MEMO", "ESTIMATE")
            else -> listOf("TAX_INVOICE", "BILL_OF_SUPPLY", "ESTIMATE")
        }
        /**
         * Each branch returns a non-empty list, so first() always has a value: REGULAR gives
         * TAX_INVOICE, COMPOSITION gives BILL_OF_SUPPLY, UNREGISTERED gives CASH_MEMO, and any
         * unknown type takes the else branch and gives TAX_INVOICE.
         */
        val defaultDocType: String get() = allowedDocTypes.first()

        /**
         * True when the document carries tax: only a tax invoice issued by a
         * regular-GST business.
         */
        fun chargesTax(docType: String): Boolean =
            isRegularGst && docType == "TAX_INVOICE"

        /** Trade name, falling back to the legal name. */
        val displayName: String get() = tradeName.ifBlank { name }
        /** One-line address: the street address, then city and pincode when not already in it. */
        val fullAddress: String
            get() {
                // City and pincode are added only when the address doesn't already contain them,
                // ignoring case: address "12 MG Road", city "Pune", pincode "411001" gives "12 MG
                // Road, Pune - 411001", while address "12 MG Road, Pune 411001" stays as it is.
                val parts = listOf(address.trim(),
                    listOf(city, pincode).filter { it.isNotBlank() && !address.contains(it, true) }
                        .joinToString(" - "),
                ).filter { it.isNotBlank() }
                // When the address, city and pincode are all blank, the result is an empty string.
                return parts.joinToString(", ")
            }
    }

    /**
     * GST state code — the GSTIN's first two characters when both are
     * digits, falling back to the stored state code.
     */
    fun stateFor(gstin: String?): String {
        val g = gstin?.trim().orEmpty()
        // A null or one-character GSTIN skips straight to the fallback.
        if (g.length >= 2) {
            val digits = g.take(2)
            // Only checks that both characters are digits, not that they form a valid code:
            // "27ABC…" returns "27", and "AB…" falls back.
            if (digits.all(Char::isDigit)) return digits
        }
        // Before init or refresh, this is the default empty string.
        return current.stateCode
    }

    /**
     * Reading this inside a composable subscribes that composable to later changes made through
     * setCurrent.
     */
    private val currentState = mutableStateOf(Profile())
    /**
     * Null until init; update still changes the in-memory profile but skips saving while this is
     * null.
     */
    private var prefs: SharedPreferences? = null

    /** Backed by Compose state, so readers recompose when it changes. */
    val current: Profile get() = currentState.value

    private fun setCurrent(profile: Profile) {
        currentState.value = profile
    }

    fun init(context: Context) {
        // The application context lets this singleton avoid keeping an Activity alive.
        prefs = context.applicationContext
            .getSharedPreferences("galdavio_store", Context.MODE_PRIVATE)
        // Not null here, because it was assigned on the line above.
        val p = prefs!!
        // Staff permissions and features are stored as "key=1,key=0" strings:
        // "returns=1,edit_items=0" becomes {returns=true, edit_items=false}. Entries without '='
        // are dropped, any value other than "1" means false, and a repeated key keeps its last
        // value. An empty string produces an empty map, so feature() and can() use their defaults.
        setCurrent(Profile(
            name = p.getString("name", "") ?: "",
            tradeName = p.getString("trade_name", "") ?: "",
            gstin = p.getString("gstin", "") ?: "",
            address = p.getString("address", "") ?: "",
            city = p.getString("city", "") ?: "",
            pincode = p.getString("pincode", "") ?: "",
            stateCode = p.getString("state_code", "") ?: "",
            phone = p.getString("phone", "") ?: "",
            upiId = p.getString("upi_id", "") ?: "",
            registrationType = p.getString("registration_type", "REGULAR") ?: "REGULAR",
            compositionCategory = p.getString("composition_category", "TRADER") ?: "TRADER",
            businessType = p.getString("business_type", "KIRANA") ?: "KIRANA",
            scalePrefix = p.getString("scale_prefix", "") ?: "",
            scaleMode = p.getString("scale_mode", "WEIGHT") ?: "WEIGHT",
            drugLicence = p.getString("drug_licence", "") ?: "",
            fssai = p.getString("fssai", "") ?: "",
            pharmacist = p.getString("pharmacist", "") ?: "",
            staffPermissions = (p.getString("staff_permissions", "") ?: "")
                .split(",").filter { it.contains("=") }
                .associate { it.substringBefore("=") to (it.substringAfter("=") == "1") },
            onlinePayments = p.getBoolean("online_payments", false),
            allowNegativeStock = p.getBoolean("allow_negative_stock", false),
            invoiceTerms = p.getString("invoice_terms", "") ?: "",
            invoiceDeclaration = p.getString("invoice_declaration", "") ?: "",
            printSettings = PrintSettings.fromJson(p.getString("print_settings", null)),
            features = (p.getString("features", "") ?: "")
                .split(",").filter { it.contains("=") }
                .associate { it.substringBefore("=") to (it.substringAfter("=") == "1") },
        ))
    }

    /**
     * The state is set before saving, so the UI updates even when prefs is missing. The keys below
     * must match those read in init, or saved values come back as defaults.
     */
    fun update(profile: Profile) {
        setCurrent(profile)
        prefs?.edit()?.apply {
            putString("name", profile.name)
            putString("trade_name", profile.tradeName)
            putString("gstin", profile.gstin)
            putString("address", profile.address)
            putString("city", profile.city)
            putString("pincode", profile.pincode)
            putString("state_code", profile.stateCode)
            putString("phone", profile.phone)
            putString("upi_id", profile.upiId)
            putString("registration_type", profile.registrationType)
            putString("composition_category", profile.compositionCategory)
            putString("business_type", profile.businessType)
            putString("scale_prefix", profile.scalePrefix)
            putString("scale_mode", profile.scaleMode)
            putString("drug_licence", profile.drugLicence)
            putString("fssai", profile.fssai)
            putString("pharmacist", profile.pharmacist)
            // Written in the same key=1/0 format that init parses back.
            putString("staff_permissions", profile.staffPermissions.entries
                .joinToString(",") { "${it.key}=${if (it.value) 1 else 0}" })
            putBoolean("online_payments", profile.onlinePayments)
            putBoolean("allow_negative_stock", profile.allowNegativeStock)
            putString("invoice_terms", profile.invoiceTerms)
            putString("invoice_declaration", profile.invoiceDeclaration)
            putString("print_settings", profile.printSettings.toJson())
            putString("features", profile.features.entries
                .joinToString(",") { "${it.key}=${if (it.value) 1 else 0}" })
            // apply() saves in the background; the in-memory profile has already changed.
            apply()
        }
    }

    /** Pull the latest profile from the server into the local cache. */
    suspend fun refresh(api: ApiService) {
        // Any exception from the call or the mapping leaves the cached profile as it was, as do an
        // unsuccessful response and an empty result list.
        try {
            val read = api.getBusinesses()
            // Only the first business in the results is used; any others are ignored.
            val biz: BusinessDto? =
                if (read.isSuccessful) read.body()?.results?.firstOrNull() else null
            if (biz != null) {
                // The pharmacist's name and registration number are joined into one string: "Name"
                // and "12345" give "Name, Reg. 12345", a single non-blank part appears alone, and
                // two blank parts give an empty string. When the server sends no feature flags,
                // the current flags are kept.
                update(Profile(
                    name = biz.name,
                    tradeName = biz.tradeName,
                    gstin = biz.gstin ?: "",
                    address = biz.address,
                    city = biz.city,
                    pincode = biz.pincode,
                    stateCode = biz.stateCode,
                    phone = biz.phone,
                    upiId = biz.upiId,
                    registrationType = biz.registrationType,
                    compositionCategory = biz.compositionCategory,
                    businessType = biz.businessType,
                    scalePrefix = biz.scaleBarcodePrefix,
                    scaleMode = biz.scaleBarcodeMode,
                    drugLicence = biz.drugLicenceNumbers,
                    fssai = biz.fssaiNumber,
                    pharmacist = listOf(biz.pharmacistName, biz.pharmacistRegNo)
                        .filter { it.isNotBlank() }
                        .joinToString(", Reg. "),
                    staffPermissions = biz.staffPermissions,
                    onlinePayments = biz.onlinePayments,
                    allowNegativeStock = biz.allowNegativeStock,
                    invoiceTerms = biz.invoiceTerms,
                    invoiceDeclaration = biz.invoiceDeclaration,
                    printSettings = PrintSettings.from(biz.printSettings),
                    features = biz.featureFlags ?: current.features,
                ))
            }
        } catch (_: Exception) {
            // On failure keep the cached profile.
        }
    }

    /**
     * A UPI deep-link for the shop, or null when no UPI ID is set.
     */
    fun upiLink(amount: Double, ref: String? = null, note: String? = null): String? {
        // The profile is read once, so the check and the link use the same snapshot even if update
        // runs in between.
        val p = current
        if (p.upiId.isBlank()) return null
        // The payee name is the trade name, then the legal name, then "Shop" when both are blank.
        return UpiLink.build(p.upiId, p.displayName.ifBlank { "Shop" }, amount, ref, note)
    }
}
