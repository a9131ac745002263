/*
 * Drives the e-way bill screen: it holds the pending documents and existing bills as Compose
 * state, and sends prepare, number and cancel requests through the inherited call helper. Each
 * successful change reloads both lists, and the portal JSON can be downloaded and shared.
 */
package com.galdavio.pos.ui.ewaybill

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.EWayBillDto
import com.galdavio.pos.data.remote.EWayPending
import com.galdavio.pos.ui.components.ApiViewModel
import com.galdavio.pos.ui.components.shareBytes

class EWayBillViewModel : ApiViewModel() {
    var pending by mutableStateOf<List<EWayPending>>(emptyList())
    var bills by mutableStateOf<List<EWayBillDto>>(emptyList())

    fun load() {
        // Two separate requests are made, and each success replaces only its own list.
        call({ ewayPending() }) { pending = it }
        call({ ewayBills() }) { bills = it }
    }

    fun prepare(doc: EWayPending, distance: String, vehicle: String, transporterId: String, transporterName: String, lrNo: String, done: (String) -> Unit) {
        // A distance that is not an integer, such as "12a", is sent as 0; on success the new
        // record's id is read from the response.
        call({ prepareEway(mapOf("kind" to doc.kind, "document_id" to doc.id, "distance_km" to (distance.toIntOrNull() ?: 0), "vehicle_number" to vehicle, "transporter_id" to transporterId, "transporter_name" to transporterName, "trans_doc_number" to lrNo)) }) { load(); done(it.asJsonObject.get("id").asString) }
    }

    suspend fun portalFile(id: String): ByteArray? =
        runCatching { api.ewayJson(id).body()?.bytes() }.getOrNull()

    /** Downloads [ewb]'s portal JSON and hands it to the share sheet. */
    suspend fun shareJson(context: Context, ewb: EWayBillDto) {
        val bytes = portalFile(ewb.id)
        if (bytes != null) shareBytes(context, bytes, "EWB_${ewb.documentNumber}.json", "application/json", "Upload on ewaybillgst.gov.in")
        else message = "Couldn't download the file."
    }

    fun number(ewb: EWayBillDto, no: String, done: () -> Unit) {
        // take(10) keeps the first ten characters of the validity value.
        call({ ewayNumber(ewb.id, mapOf("ewb_number" to no)) }) { setMessage("E-way bill ${it.ewbNumber} saved — valid until ${it.validUntil?.take(10)}."); done(); load() }
    }

    fun cancel(ewb: EWayBillDto, reason: String, done: () -> Unit) {
        call({ ewayCancel(ewb.id, mapOf("reason" to reason)) }) { setMessage("Cancelled."); done(); load() }
    }
}
