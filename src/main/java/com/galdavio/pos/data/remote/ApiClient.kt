package com.galdavio.pos.data.remote

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Authenticator
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton HTTP client. Stores tokens in SharedPreferences so the
 * session survives restarts. Automatically refreshes the access token when a
 * request returns 401 and exposes [signOut] to clear the session.
 */
object ApiClient {

    private var baseUrl = "https://pos-api.example/"

    private const val PREFS = "galdavio_auth"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_USERNAME = "username"
    private const val KEY_FIRM = "active_firm_id"
    private const val KEY_STAFF_SESSION = "staff_session"

    private val gson = Gson()
    private var retrofitInstance: Retrofit? = null

    internal var authToken: String? = null
        private set
    private var refreshToken: String? = null

    /**
     * The firm requests are scoped to. When set, it is sent as the
     * `X-Business-ID` header on every request.
     */
    var activeFirmId: String? = null
        private set

    private var appContext: Context? = null

    /** Incremented whenever the session is unrecoverably expired and has been
     *  cleared, so observers can send the user back to sign-in. */
    val sessionEnded = MutableStateFlow(0)

    /** Call once at app start to restore a persisted session. */
    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = appContext!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        authToken = prefs.getString(KEY_ACCESS, null)
        refreshToken = prefs.getString(KEY_REFRESH, null)
        activeFirmId = prefs.getString(KEY_FIRM, null)
        retrofitInstance = null
    }

    /** Set (or clear, with null) the active firm and persist it. */
    fun setActiveFirm(businessId: String?) {
        activeFirmId = businessId
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.apply {
            if (businessId == null) remove(KEY_FIRM) else putString(KEY_FIRM, businessId)
        }?.apply()
    }

    /** True when a persisted session exists (user signed in previously). */
    fun hasSession(): Boolean = !authToken.isNullOrBlank()

    fun currentUsername(): String? =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString(KEY_USERNAME, null)

    /** Persist a successful login. If [staffFirmId] is given, this is a
     *  staff session bound to that firm and all calls are scoped to it. */
    fun saveSession(access: String, refresh: String, username: String, staffFirmId: String? = null) {
        authToken = access
        refreshToken = refresh
        activeFirmId = staffFirmId
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString(KEY_ACCESS, access)
            ?.putString(KEY_REFRESH, refresh)
            ?.putString(KEY_USERNAME, username)
            ?.putString(KEY_FIRM, staffFirmId)
            ?.putBoolean(KEY_STAFF_SESSION, staffFirmId != null)
            ?.apply()
        retrofitInstance = null
    }

    /** Staff login — delegates to [saveSession]. */
    fun saveStaffSession(access: String, refresh: String, username: String, businessId: String) =
        saveSession(access, refresh, username, businessId)

    fun isStaffSession(): Boolean =
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getBoolean(KEY_STAFF_SESSION, false) ?: false

    /** Clear the in-memory and persisted session. */
    fun clearSession() {
        authToken = null
        refreshToken = null
        activeFirmId = null
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
        retrofitInstance = null
    }

    private fun updateTokens(access: String, refresh: String?) {
        authToken = access
        if (!refresh.isNullOrBlank()) refreshToken = refresh
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putString(KEY_ACCESS, access)
            ?.also { if (!refresh.isNullOrBlank()) it.putString(KEY_REFRESH, refresh) }
            ?.apply()
    }

    /**
     * Sign out. In the background, lets [com.galdavio.pos.push.Push] forget this
     * device and posts a logout to the server — best effort; the local session
     * is cleared regardless.
     */
    fun signOut() {
        val refresh = refreshToken
        val access = authToken
        val base = baseUrl
        if (refresh != null && access != null) {
            Thread {
                com.galdavio.pos.push.Push.forget(appContext!!, base, access)
                try {
                    val body = refresh.let { RefreshRequest(it) }
                        .let { gson.toJson(it).toRequestBody("application/json".toMediaType()) }
                    OkHttpClient().newCall(
                        Request.Builder()
                            .url(base + "api/v1/auth/logout/")
                            .header("Authorization", "Bearer $access")
                            .post(body).build()
                    ).execute().close()
                } catch (_: Exception) { /* best-effort */ }
            }.start()
        }
        clearSession()
    }

    /** The growth/marketing client (separate surface from the POS [ApiService]). */
    fun growth(): GrowthApi = service.let { retrofitInstance!!.create(GrowthApi::class.java) }

    /** Absolute URL for a relative backend path, for opening in a browser
     *  instead of an API call. */
    fun absoluteUrl(path: String): String =
        baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    /**
     * Open a backend page in the system browser: asks the server for a print
     * link for [path] and launches the returned URL. Returns false if it
     * couldn't be opened.
     */
    suspend fun openPrintPage(context: android.content.Context, path: String): Boolean {
        return try {
            val api = service
            val res = api.printLink(mapOf("path" to path))
            val url = res.body()?.get("url")
            if (res.isSuccessful && url != null) {
                context.startActivity(
                    android.content.Intent(
                        android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(absoluteUrl(url))
                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            } else false
        } catch (e: Exception) {
            false
        }
    }

    fun setBaseUrl(url: String) {
        baseUrl = if (url.endsWith("/")) url else "$url/"
        retrofitInstance = null
    }

    val service: ApiService get() {
        if (retrofitInstance == null) {
            val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                // Attach the current auth header to every request (read at send time
                // so tokens refreshed by the Authenticator are picked up on retry).
                .addInterceptor { chain ->
                    val req = chain.request().newBuilder()
                    authToken?.let { req.addHeader("Authorization", "Bearer $it") }
                    // Scope every call to the active firm, when one is set.
                    activeFirmId?.let { req.header("X-Business-ID", it) }
                    chain.proceed(req.build())
                }
                // On 401, refresh the access token and retry; if the refresh
                // token has also been refused, force a logout.
                .authenticator(Authenticator { _, response ->
                    val path = response.request.url.encodedPath
                    if (path.contains("/auth/token")) return@Authenticator null  // don't refresh the refresh call
                    synchronized(this@ApiClient) {
                        val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ")
                        val current = authToken
                        // Another thread already refreshed — just retry with the new token.
                        if (current != null && sentToken != current) {
                            return@Authenticator response.request.newBuilder()
                                .header("Authorization", "Bearer $current").build()
                        }
                        val refresh = refreshToken ?: return@Authenticator null
                        val (tokens, definitivelyExpired) = refreshAccessToken(refresh)
                        val newAccess = tokens?.access
                        when {
                            // Refresh token definitely dead (401/400) -> end the session.
                            newAccess.isNullOrBlank() -> {
                                if (definitivelyExpired) {
                                    clearSession(); sessionEnded.value += 1
                                }
                                // Otherwise keep the session, just fail this request.
                                null
                            }
                            else -> {
                                updateTokens(newAccess, tokens!!.refresh)
                                response.request.newBuilder()
                                    .header("Authorization", "Bearer $newAccess").build()
                            }
                        }
                    }
                })
                .connectTimeout(15, TimeUnit.SECONDS)
                // Without a read timeout a call could hang forever on a dead network.
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            retrofitInstance = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofitInstance!!.create(ApiService::class.java)
    }

    /**
     * Uses a raw OkHttp call so a 401 here doesn't re-enter the client's
     * Authenticator (which would loop). Returns the new tokens (or null) and
     * whether the refresh token was refused.
     */
    private fun refreshAccessToken(refresh: String): Pair<RefreshResponse?, Boolean> {
        return try {
            val body = gson.toJson(RefreshRequest(refresh)).toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url(baseUrl + "api/v1/auth/token/refresh/").post(body).build()
            val resp = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build().newCall(req).execute()
            resp.use {
                // 401/400 => refresh token is definitively dead. Any other failure
                // (network down, server error) must NOT be treated as "session over".
                when {
                    it.code == 401 || it.code == 400 -> Pair(null, true)
                    !it.isSuccessful -> Pair(null, false)
                    else -> Pair(gson.fromJson(it.body?.string(), RefreshResponse::class.java), false)
                }
            }
        } catch (e: Exception) {
            Pair(null, false)   // network error: don't force-logout, just fail this request
        }
    }

    /** Shared user-facing messages. */
    const val OFFLINE = "Can't reach the server."
    const val OFFLINE_RETRY = "$OFFLINE Check the connection and try again."
    const val OFFLINE_MESSAGE = "$OFFLINE This needs a connection."
}
