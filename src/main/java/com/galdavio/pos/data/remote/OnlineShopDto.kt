package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** Web Store settings. Every field has a default so partial server payloads
 *  still deserialize. */
data class OnlineShopDto(
    val id: String? = null,
    val slug: String = "",
    val link: String = "",
    val active: Boolean = false,
    val until: String? = null,
    val trial: Boolean = false,

    // Storefront switches.
    @SerializedName("is_open") val isOpen: Boolean = true,
    val pickup: Boolean = true,
    val delivery: Boolean = false,
    @SerializedName("show_out_of_stock") val showOutOfStock: Boolean = true,
    val headline: String = "",
    val notice: String = "",
    @SerializedName("delivery_pincodes") val deliveryPincodes: String = "",
    @SerializedName("min_order") val minOrder: String = "0",
    @SerializedName("delivery_fee") val deliveryFee: String = "0",
    @SerializedName("free_delivery_above") val freeDeliveryAbove: String? = null,
    // Number of items currently online.
    @SerializedName("items_online") val itemsOnline: Int = 0,

    val template: String = "CLASSIC",
    val templates: List<ShopTemplateDto> = emptyList(),
    @SerializedName("share_text") val shareText: String = "",
    @SerializedName("whatsapp_url") val whatsappUrl: String = "",
    // Address of the shop link's QR image.
    @SerializedName("share_qr") val shareQr: String? = null,

    // Optional shop details.
    val about: String? = null,
    val whatsapp: String? = null,
    @SerializedName("delivery_note") val deliveryNote: String? = null,
    val hours: Map<String, ShopHoursDto>? = null,
    @SerializedName("featured_categories") val featuredCategories: List<String>? = null,
    val categories: List<ShopCategoryDto>? = null,

    // Custom-domain status.
    @SerializedName("custom_domain") val customDomain: String? = null,
    @SerializedName("domain_verified") val domainVerified: Boolean? = null,
    @SerializedName("domain_error") val domainError: String? = null,
    @SerializedName("cname_target") val cnameTarget: String? = null,
    @SerializedName("server_ips") val serverIps: List<String>? = null,

    // Generic {ok, message} result fields.
    val ok: Boolean? = null,
    val message: String? = null,
)
