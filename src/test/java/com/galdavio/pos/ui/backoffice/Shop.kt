package com.galdavio.pos.ui.backoffice

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.room.Room
import com.galdavio.pos.data.local.PosDatabase
import com.galdavio.pos.data.remote.ApiClient
import com.galdavio.pos.data.remote.LoginRequest
import com.galdavio.pos.data.store.DeviceBranch
import com.galdavio.pos.data.store.StoreProfile
import com.galdavio.pos.ui.books.end
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import stubs.backend.Backend

/**
 * A shop for one test: the backend stand-in holding [seed] (the members of its seed object) and an
 * owner who is signed in, and an empty local cache.
 */
class Shop(seed: String = "") : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    val backend = Backend(listOf(seed, OWNER).filter { it.isNotBlank() }.joinToString(",", "{", "}"))
    val db: PosDatabase = Room.inMemoryDatabaseBuilder(app, PosDatabase::class.java).build()

    init {
        ApiClient.init(app)
        DeviceBranch.init(app)
        StoreProfile.init(app)
        ApiClient.setBaseUrl(backend.url)
        val tokens = runBlocking { ApiClient.service.login(LoginRequest("owner", "owner123")).body()!! }
        ApiClient.saveSession(tokens.access, tokens.refresh, "owner")
    }

    private val owned = ArrayList<ViewModel>()

    /** [vm], whose work [close] ends before the cache closes. */
    fun <T : ViewModel> own(vm: T): T = vm.also(owned::add)

    override fun close() { owned.forEach { it.end() }; db.close(); backend.close() }
}

private const val OWNER = """"tenants/users/": [{"id": "1", "username": "owner", "password": "owner123", "role": "OWNER"}]"""
