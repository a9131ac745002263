/*
 * A stand-in for the shop's backend, which is not part of this project. It lets the app's code run
 * in a test or a run: a loopback HTTP server in the same JVM, signing users in and keeping
 * everything else in one generic in-memory JSON store. The shape of each answer comes from the
 * app's Retrofit interfaces and DTO classes (Shapes.kt); the data comes from the seed only.
 *
 *   val backend = Backend(File("seed.json"))      // or Backend("""{...}""")
 *   ApiClient.setBaseUrl(backend.url)             // http://127.0.0.1:<free port>/
 *   ...
 *   backend.close()
 *
 * Seed: one JSON object. Each key is a path under api/v1/ ("catalog/products/", "tenants/firms/",
 * "tenants/businesses/setup-checklist/" ...). An array is a collection: its items are named in
 * paths by their "id" (one is given to items that have none). An object is one document at that
 * path. The users who can sign in are the items of "tenants/users/" with a "password"; their "pin"
 * is what verify-pin checks. A key "<METHOD> <path>" ("POST tenants/counters/claim/") holding
 * {"status": 409, "body": {...}} is the fixed answer to every such request, so an error path runs.
 *
 * Requests (paths under api/v1/):
 * - auth/token/ {username, password} gives {access, refresh}, or 401; auth/token/refresh/ {refresh}
 *   gives a new access token, or 401; auth/signup/ (POST) adds the body as a user and signs it in;
 *   auth/logout/ forgets the tokens. Every other call but GET auth/signup/ needs an access token.
 * - tenants/users/verify-pin/ {pin, user_id?, action?, switch_session?} answers the user with that
 *   "pin" (and that id, if given), with a new approval_id for an action and tokens for a session
 *   switch; 400 for a wrong PIN.
 * - <collection>/<id>/: GET reads the item, DELETE drops it; PUT, PATCH or POST there or under it
 *   (<collection>/<id>/cancel/) merge the body into the item and answer it; 404 for an unknown id.
 * - Any other path: GET reads what is stored there, or nothing (a query parameter that names a
 *   field of the listed items keeps the items with that value, or with one of "a,b"); POST adds the
 *   body with a new id to the collection there (or merges it into the document there); PUT stores
 *   the body; PATCH merges it in; DELETE drops the path. Errors are {"detail": "..."}.
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

class Backend(seedJson: String) : Closeable {
    constructor(seed: File) : this(seed.readText())

    private val gson = Gson()
    private val data = LinkedHashMap<String, JsonElement>()
    private val access = HashMap<String, String>()   // token -> username
    private val refresh = HashMap<String, String>()
    private var nextId = 1L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base URL to give ApiClient.setBaseUrl. */
    val url: String

    init {
        JsonParser.parseString(seedJson).asJsonObject.entrySet().forEach { (k, v) -> data[key(k)] = v }
        val items = data.values.filterIsInstance<JsonArray>().flatten().filterIsInstance<JsonObject>()
        nextId = 1 + (items.mapNotNull { text(it, "id")?.toLongOrNull() }.maxOrNull() ?: 0)
        items.filter { !it.has("id") }.forEach { it.addProperty("id", "${nextId++}") }
        Shapes.match("GET", "", emptyMap())   // reads the app's interfaces now, not within a first call's timeout
        server.createContext("/") { ex -> ex.use(::serve) }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
    }

    /** What the store holds at [path] (under api/v1/). */
    @Synchronized
    operator fun get(path: String): JsonElement? = data[key(path)]

    /** What the store holds at [path] as JSON text, written while no call changes it. */
    @Synchronized
    fun text(path: String): String = data[key(path)].toString()

    /** Changes the object at [path] while no call reads or changes it. */
    @Synchronized
    fun change(path: String, how: JsonObject.() -> Unit) = data[key(path)]!!.asJsonObject.how()

    override fun close() = server.stop(0)

    private fun serve(ex: HttpExchange) {
        val (code, reply) = try {
            val query = params(ex.requestURI.rawQuery.orEmpty())
            val text = ex.requestBody.readBytes().decodeToString()
            val json = ex.requestHeaders.getFirst("Content-Type").orEmpty().contains("json") && text.isNotBlank()
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) {
                answer(ex.requestMethod, key(ex.requestURI.path), query, if (json) JsonParser.parseString(text) else JsonObject(), token)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            500 to problem(e.toString())
        }
        val bytes = (reply?.let { if (it.isJsonPrimitive) it.asString else gson.toJson(it) } ?: "").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun answer(method: String, key: String, query: Map<String, String>, body: JsonElement, token: String?): Pair<Int, JsonElement?> {
        (data["$method $key"] as? JsonObject)?.let { return it["status"].asInt to it["body"] }
        val users = data.getOrPut("tenants/users/") { JsonArray() } as JsonArray
        fun tokens(name: String) = JsonObject().apply {
            addProperty("access", UUID.randomUUID().toString().also { access[it] = name })
            addProperty("refresh", UUID.randomUUID().toString().also { refresh[it] = name })
        }
        when {
            key == "auth/token/" -> {
                val name = text(body, "username")
                val known = users.any { name != null && text(it, "username") == name && text(it, "password") == text(body, "password") }
                return if (known) 200 to tokens(name!!) else 401 to problem("No active account found with the given credentials")
            }
            key == "auth/token/refresh/" -> {
                val name = refresh[text(body, "refresh")] ?: return 401 to problem("Token is invalid or expired")
                return 200 to JsonObject().apply { addProperty("access", UUID.randomUUID().toString().also { access[it] = name }) }
            }
            key == "auth/signup/" && method == "POST" -> {
                val name = text(body, "username")
                if (name.isNullOrBlank() || users.any { text(it, "username") == name }) {
                    val why = if (name.isNullOrBlank()) "This field is required." else "A user with that username already exists."
                    return 400 to JsonObject().apply { add("username", JsonArray().apply { add(why) }) }
                }
                users.add(body.deepCopy().asJsonObject.apply { addProperty("id", "${nextId++}") })
                return 201 to tokens(name)
            }
            key != "auth/signup/" && token !in access -> return 401 to problem("Authentication credentials were not provided.")
            key == "auth/logout/" -> {
                access.remove(token)
                refresh.remove(text(body, "refresh"))
                return 200 to JsonObject()
            }
            key == "tenants/users/verify-pin/" -> {
                val pin = text(body, "pin")
                val user = users.firstOrNull { pin != null && text(it, "pin") == pin && text(body, "user_id").let { id -> id == null || id == text(it, "id") } }
                    ?.deepCopy()?.asJsonObject ?: return 400 to problem("Wrong PIN.")
                if (text(body, "action") != null) user.addProperty("approval_id", "${nextId++}")
                if (text(body, "switch_session") == "true") tokens(text(user, "username")!!).entrySet().forEach { (k, v) -> user.add(k, v) }
                return 200 to Shapes.reply(user, Shapes.match(method, key, query).first, emptyMap())
            }
        }
        val (types, holes) = Shapes.match(method, key, query)
        val (code, value) = store(method, key, body, holes) ?: return 404 to problem("Not found.")
        return code to if (code == 204) null else Shapes.reply(value?.deepCopy(), types, if (method == "GET") query else emptyMap())
    }

    /** Works [method] on the store; null when the path names an item that isn't there. */
    private fun store(method: String, key: String, body: JsonElement, holes: List<Int>): Pair<Int, JsonElement?>? {
        val obj = body as? JsonObject ?: JsonObject()
        val segs = key.trim('/').split('/')
        fun upTo(i: Int) = segs.take(i).joinToString("/") + "/"
        val stored = data[key]
        val hit = if (stored != null) null else (segs.size - 1 downTo 1).firstNotNullOfOrNull { i ->
            (data[upTo(i)] as? JsonArray)?.firstOrNull { text(it, "id") == segs[i] }?.let { Triple(upTo(i), it.asJsonObject, i) }
        }
        if (hit == null) {
            if (stored == null && holes.any { data[upTo(it)] is JsonArray }) return null
            return when (method) {
                "GET" -> 200 to stored
                "PUT" -> 200 to body.also { data[key] = it }
                "PATCH" -> 200 to (stored as? JsonObject ?: JsonObject()).also { merge(it, obj); data[key] = it }
                "DELETE" -> 204 to data.remove(key)
                else -> if (stored is JsonObject) 200 to stored.also { merge(it, obj) }
                else 201 to obj.deepCopy().also { item ->
                    item.addProperty("id", "${nextId++}")
                    (stored as? JsonArray ?: JsonArray().also { data[key] = it }).add(item)
                }
            }
        }
        val (collection, item, i) = hit
        val whole = i == segs.size - 1
        return when (method) {
            "GET" -> 200 to if (whole) item else null
            "DELETE" -> 204 to if (whole) item.also { (data[collection] as JsonArray).remove(it) } else null
            else -> 200 to item.also { merge(it, obj) }
        }
    }

    private fun merge(into: JsonObject, from: JsonObject) =
        from.entrySet().forEach { (k, v) -> if (k != "id") into.add(k, v.deepCopy()) }

    private fun problem(detail: String) = JsonObject().apply { addProperty("detail", detail) }

    private fun text(el: JsonElement, field: String) =
        (el as? JsonObject)?.get(field)?.takeIf { it.isJsonPrimitive }?.asString

    internal companion object {
        /** "/api/v1/catalog/products" and "catalog/products/" are both "catalog/products/". */
        fun key(path: String) = path.trim('/').removePrefix("api/v1").trim('/') + "/"

        fun params(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2).map { s -> java.net.URLDecoder.decode(s, "UTF-8") }
            kv[0] to kv.getOrElse(1) { "" }
        }
    }
}
