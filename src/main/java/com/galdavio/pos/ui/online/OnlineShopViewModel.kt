/*
 * Holds the online-shop settings as Compose state. Every action sends one backend request through
 * call and, in its success handler, replaces shop with the returned settings. Loading, saving the
 * custom domain, checking it, and saving a settings map are the four actions.
 */
package com.galdavio.pos.ui.online

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galdavio.pos.data.remote.OnlineShopDto
import com.galdavio.pos.ui.components.ApiViewModel

/** Online-shop settings. */
class OnlineShopViewModel : ApiViewModel() {
    var shop by mutableStateOf<OnlineShopDto?>(null); private set

    fun load() = call({ it.onlineSettings() }) { shop = it }
    fun saveDomain(domain: String) = call({ it.saveOnlineSettings(mapOf("custom_domain" to domain)) }) {
        // A null or blank domain in the returned settings is reported as removed; any other value
        // is reported as saved.
        shop = it; setMessage(if (it.customDomain.isNullOrBlank()) "Domain removed." else "Domain saved.")
    }
    /** Ask the backend to check the shop's custom domain now. */
    fun checkDomain() = call({ it.checkShopDomain() }) { shop = it; setMessage(it.message) }
    /**
     * done runs only inside the success handler, after shop and the message are set.
     */
    fun save(body: Map<String, Any?>, done: () -> Unit) =
        call({ it.saveOnlineSettings(body) }) { shop = it; setMessage("Saved."); done() }
}
