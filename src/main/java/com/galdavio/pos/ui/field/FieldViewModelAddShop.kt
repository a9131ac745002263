/*
 * Creates a field shop through the growth API and then, if photo bytes were given, uploads them as
 * a JPEG multipart part under the new shop's id. A failed photo upload does not undo the saved
 * shop; it becomes a note passed to done instead. On success the shop is put at the front of shops
 * before done runs.
 */
package com.galdavio.pos.ui.field

import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.FieldShopDto
import com.galdavio.pos.data.remote.problem
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException

/** Add-shop: create the shop first, then best-effort upload its photo. */
suspend fun FieldViewModel.addShopRequest(
    fields: Map<String, Any?>,
    photo: ByteArray?,
    done: (FieldShopDto, String?) -> Unit,
) {
    try {
        val r = ApiClient.growth().fieldAddShop(fields)
        val s = r.body()
        // Busy is cleared before returning because this early return skips the final setBusy.
        if (!r.isSuccessful || s == null) {
            setError(fix(r.problem()))
            setBusy(false); return
        }
        var shop = s
        var photoNote: String? = null
        if (photo != null) {
            try {
                val part = MultipartBody.Part.createFormData(
                    "photo", "shop.jpg",
                    photo.toRequestBody("image/jpeg".toMediaType()),
                )
                val pr = ApiClient.growth().fieldShopPhoto(s.id, part)
                // A successful upload with a body replaces the created shop; an empty body keeps
                // it.
                if (pr.isSuccessful) pr.body()?.let { shop = it }
                else photoNote = pr.problem()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                photoNote = "The shop is saved, but the photo didn't upload."
            }
        }
        // The new shop goes at the front of the current list.
        setShops(listOf(shop) + shops)
        done(shop, photoNote)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        setError("No internet — try again")
    }
    setBusy(false)
}
