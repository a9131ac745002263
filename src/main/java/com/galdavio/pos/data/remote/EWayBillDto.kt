package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** one e-way bill as backend sends it */
data class EWayBillDto(
    val id: String,
    val kind: String,
    @SerializedName("document_id") val documentId: String,
    @SerializedName("document_number") val documentNumber: String,
    val status: String,
    @SerializedName("ewb_number") val ewbNumber: String,
    val value: String,
    @SerializedName("generated_at") val generatedAt: String?,
    @SerializedName("valid_until") val validUntil: String?,
    @SerializedName("distance_km") val distanceKm: Int,
    @SerializedName("vehicle_number") val vehicleNumber: String,
    @SerializedName("transporter_name") val transporterName: String,
    @SerializedName("cancel_reason") val cancelReason: String,
)
