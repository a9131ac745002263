package com.galdavio.pos.data.remote

import com.google.gson.JsonParser
import retrofit2.Response

/* ============================== Problem handling ============================== */

/**
 * Parse the API error body into a human message. Tries the common shapes:
 * {"detail":"..."} · {"error":"..."} · {"field":["msg"]}; falls back to a code line.
 */
internal fun Response<*>.problem(): String = try {
    // Reading the error body consumes it, so only the first problem()/problemDetail() call per
    // response sees its text.
    val body = errorBody()?.string().orEmpty()
    // An empty or non-object body throws here and yields the code line.
    val el = JsonParser.parseString(body).asJsonObject
    when {
        // "detail" wins over "error". A non-string value throws and falls back.
        el.has("detail") -> el["detail"].asString
        el.has("error") -> el["error"].asString
        else -> {
            val first = el.entrySet().firstOrNull()
            if (first != null) {
                val f = first.value
                // Arrays give their first message. Other values keep JSON text, e.g. {"name":"x"}
                // → name: "x" with quotes.
                val v = if (f.isJsonArray) f.asJsonArray.firstOrNull()?.asString else f.toString()
                "${first.key}: $v"
            } else "Didn't work (${code()})."
        }
    }
} catch (e: Exception) {
    "Didn't work (${code()})."
}

/**
 * Returns (machine code, message) from a non-2xx body.
 */
internal fun Response<*>.problemDetail(): Pair<String?, String> = try {
    val body = errorBody()?.string().orEmpty()
    val el = JsonParser.parseString(body).asJsonObject
    val detail = when {
        el.has("detail") -> el["detail"].asString
        el.has("error") -> el["error"].asString
        else -> el.entrySet().firstOrNull()?.let { (k, v) ->
            val vv = if (v.isJsonArray) v.asJsonArray.firstOrNull()?.asString else v.toString()
            "$k: $vv"
        } ?: "Didn't work (${code()})."
    }
    // Null when "code" is absent or JSON null. A numeric code comes back as text.
    val code = if (el.has("code") && !el["code"].isJsonNull) el["code"].asString else null
    code to detail
} catch (e: Exception) {
    null to "Didn't work (${code()})."
}
