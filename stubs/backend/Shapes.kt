/*
 * Part of the stand-in for the shop's backend (see Backend.kt). Reads the app's Retrofit
 * interfaces and DTO classes by reflection: which calls a request answers, whether their answer is
 * a JSON array, a {"count", "results"} page or one object, and the values that the answer's
 * non-null fields take when the store has none: the DTO's own Kotlin defaults, else "", 0, false,
 * [], {} (a nested DTO is built the same way). A stored value that the field's type can't read
 * ("" for a number, a text for a DTO) is left out of the answer.
 */
package stubs.backend

import com.galdavio.pos.data.remote.ApiService
import com.galdavio.pos.data.remote.GrowthApi
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Modifier
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.full.declaredFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT

internal object Shapes {
    private val gson = Gson()

    private class Route(val verb: String, val segs: List<String>, val query: Map<String, String>, val type: KType)

    private val routes = listOf(ApiService::class, GrowthApi::class).flatMap { api ->
        api.declaredFunctions.mapNotNull { fn ->
            val (verb, path) = fn.annotations.firstNotNullOfOrNull { a ->
                when (a) {
                    is GET -> "GET" to a.value
                    is POST -> "POST" to a.value
                    is PUT -> "PUT" to a.value
                    is PATCH -> "PATCH" to a.value
                    is DELETE -> "DELETE" to a.value
                    else -> null
                }
            }?.takeIf { it.second.isNotEmpty() } ?: return@mapNotNull null
            var type = fn.returnType
            while (type.classifier == Response::class || type.classifier == Call::class) type = type.arguments[0].type!!
            Route(verb, Backend.key(path.substringBefore('?')).trim('/').split('/'), Backend.params(path.substringAfter('?', "")), type)
        }
    }

    /** The answer types of the calls that fit a request best, and where their path has placeholders. */
    fun match(verb: String, key: String, query: Map<String, String>): Pair<List<KType>, List<Int>> {
        val segs = key.trim('/').split('/')
        val best = routes.filter { r ->
            r.verb == verb && r.segs.size == segs.size && r.query.all { (k, v) -> query[k] == v } &&
                r.segs.indices.all { r.segs[it].startsWith("{") || r.segs[it] == segs[it] }
        }.groupBy { r -> 2 * r.segs.count { !it.startsWith("{") } + r.query.size }.maxByOrNull { it.key }?.value.orEmpty()
        return best.map { it.type } to best.firstOrNull()?.segs?.indices?.filter { best[0].segs[it].startsWith("{") }.orEmpty()
    }

    private enum class Kind { LIST, PAGE, OBJECT, RAW }

    private fun kind(t: KType): Kind {
        val c = t.classifier as? KClass<*> ?: return Kind.RAW
        return when {
            c.java.isArray || Collection::class.java.isAssignableFrom(c.java) -> Kind.LIST
            isApp(c) && "results" in props(c) -> Kind.PAGE
            isApp(c) || c == JsonObject::class || Map::class.java.isAssignableFrom(c.java) -> Kind.OBJECT
            else -> Kind.RAW
        }
    }

    /** [value] (what the store holds, or null) in the shape of [types], with their defaults. */
    fun reply(value: JsonElement?, types: List<KType>, query: Map<String, String>): JsonElement {
        val reply = when (types.map(::kind).firstOrNull { it != Kind.RAW }) {
            Kind.LIST -> filter(value as? JsonArray ?: JsonArray().apply { if (value is JsonObject) add(value) }, query)
            Kind.PAGE -> value as? JsonObject ?: filter(value as? JsonArray ?: JsonArray(), query).let {
                JsonObject().apply { addProperty("count", it.size()); add("results", it) }
            }
            Kind.OBJECT -> value as? JsonObject ?: JsonObject()
            else -> value ?: JsonObject()
        }
        types.forEach { fill(reply, it, emptyMap()) }
        return reply
    }

    /** The items of [list] whose fields equal the query parameters that name fields of its items (a,b: either). */
    private fun filter(list: JsonArray, query: Map<String, String>): JsonArray {
        val q = query.filterKeys { k -> list.any { (it as? JsonObject)?.has(k) == true } }
        return JsonArray().also { out ->
            list.filter { item -> q.all { (k, v) -> (item as? JsonObject)?.get(k)?.let { it.isJsonPrimitive && it.asString in v.split(',') } == true } }
                .forEach(out::add)
        }
    }

    private fun resolve(t: KType, env: Map<KTypeParameter, KType?>) = (t.classifier as? KTypeParameter)?.let { env[it] } ?: t

    /** Gives every missing (or null, where the field is non-null) field of [el] its default, deeply. */
    private fun fill(el: JsonElement, type: KType?, env: Map<KTypeParameter, KType?>) {
        val t = type?.let { resolve(it, env) } ?: return
        val c = t.classifier as? KClass<*> ?: return
        val args = t.arguments.map { it.type?.let { a -> resolve(a, env) } }
        when {
            el is JsonArray -> el.forEach { fill(it, args.firstOrNull(), env) }
            el !is JsonObject -> {}
            Map::class.java.isAssignableFrom(c.java) -> el.entrySet().forEach { fill(it.value, args.getOrNull(1), env) }
            isApp(c) -> {
                val sub = c.typeParameters.zip(args).toMap()
                for ((name, p) in props(c)) {
                    if (el[name]?.let { fits(it, resolve(p.returnType, sub)) } == false) el.remove(name)
                    val v = el[name]
                    if (v == null || v.isJsonNull && !p.returnType.isMarkedNullable) defaults(c)[name]?.let { el.add(name, it.deepCopy()) }
                    else fill(v, p.returnType, sub)
                }
            }
        }
    }

    /** Whether Gson reads [v] as a [t]: a number for a number, an array for a list, an object for a DTO or map. */
    private fun fits(v: JsonElement, t: KType): Boolean {
        val c = t.classifier as? KClass<*> ?: return true
        val j = c.javaObjectType
        val p = v as? JsonPrimitive
        return when {
            v.isJsonNull -> true
            Number::class.java.isAssignableFrom(j) -> p != null && (p.isNumber || p.asString.toDoubleOrNull() != null)
            j == java.lang.Boolean::class.java -> p != null && !p.isNumber
            j == String::class.java || j.isEnum -> p != null
            j.isArray || Collection::class.java.isAssignableFrom(j) -> v.isJsonArray
            Map::class.java.isAssignableFrom(j) || j == JsonObject::class.java || isApp(c) -> v.isJsonObject
            else -> true
        }
    }

    private fun isApp(c: KClass<*>) = c.java.name.startsWith("com.galdavio.")

    private val propsOf = HashMap<KClass<*>, Map<String, KProperty<*>>>()

    /** The fields Gson reads, by JSON name. */
    private fun props(c: KClass<*>) = propsOf.getOrPut(c) {
        c.memberProperties.mapNotNull { p ->
            p.javaField?.takeIf { '$' !in it.name && !Modifier.isTransient(it.modifiers) }
                ?.let { (it.getAnnotation(SerializedName::class.java)?.value ?: it.name) to p }
        }.toMap()
    }

    private val defaultsOf = HashMap<KClass<*>, JsonObject>()

    /** The JSON of a [c] built with its own defaults and "", 0, false, [], {} for the rest. */
    private fun defaults(c: KClass<*>) = defaultsOf.getOrPut(c) {
        runCatching { gson.toJsonTree(make(c)).asJsonObject }.getOrElse { JsonObject() }
    }

    private fun make(c: KClass<*>): Any? {
        val j = c.javaObjectType
        return when {
            j == String::class.java -> ""
            j == java.lang.Boolean::class.java || Number::class.java.isAssignableFrom(j) -> j.getConstructor(String::class.java).newInstance("0")
            Set::class.java.isAssignableFrom(j) -> emptySet<Any>()
            Collection::class.java.isAssignableFrom(j) -> emptyList<Any>()
            Map::class.java.isAssignableFrom(j) -> emptyMap<Any, Any>()
            j.isEnum -> j.enumConstants[0]
            JsonElement::class.java.isAssignableFrom(j) -> JsonObject()
            else -> c.primaryConstructor!!.let { k ->
                k.isAccessible = true
                k.callBy(k.parameters.filter { !it.isOptional }.associateWith { p ->
                    if (p.type.isMarkedNullable) null else (p.type.classifier as? KClass<*>)?.let(::make)
                })
            }
        }
    }
}
