/*
 * Holds one register entry as plain strings; Gson maps the snake_case JSON keys onto the camelCase
 * fields.
 */
package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Quantity stays text, so nothing is parsed here.
 */
data class H1Row(
    val date: String,
    @SerializedName("invoice_number") val invoiceNumber: String,
    val schedule: String,
    val drug: String,
    val batch: String,
    val quantity: String,
    val unit: String,
    @SerializedName("patient_name") val patientName: String,
    @SerializedName("doctor_name") val doctorName: String,
    @SerializedName("doctor_reg_no") val doctorRegNo: String,
)
