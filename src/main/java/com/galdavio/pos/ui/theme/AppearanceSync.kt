package com.galdavio.pos.ui.theme

import com.galdavio.pos.data.remote.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the appearance settings in sync with the server.
 *
 * setX: apply instantly to ThemePrefs, then persist only the changed field via POST.
 * load(): on a successful GET, reconcile server values into ThemePrefs.
 * Network failures are swallowed; local state stays as it is.
 */
object AppearanceSync {

    /**
     * SupervisorJob keeps one failed request from cancelling the scope, so later loads and saves
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Reconcile server values into local state. */
    fun load() {
        if (!ApiClient.hasSession()) return
        scope.launch {
            runCatching {
                val r = ApiClient.growth().appearance()
                val d = r.body()
                if (r.isSuccessful && d != null) {
                    // ThemePrefs is updated on the main thread, not on the IO worker that ran the
                    // request.
                    withContext(Dispatchers.Main) {
                        d.palette?.let { ThemePrefs.applyPalette(PaletteKey.of(it)) }
                        d.mode?.let { ThemePrefs.applyMode(ThemeMode.of(it)) }
                        d.text_size?.let { ThemePrefs.applyTextSize(TextSize.of(it)) }
                        // Unlike the three fields above, a null shop_palette is still applied, so
                        // a missing server value clears the local shop palette.
                        ThemePrefs.applyShopPalette(d.shop_palette?.let(PaletteKey::of))
                    }
                }
            }
        }
    }

    private fun save(body: Map<String, Any?>) {
        // Without a session the change stays local only; setX has already applied it.
        if (!ApiClient.hasSession()) return
        scope.launch { runCatching { ApiClient.growth().saveAppearance(body) } }
    }

    fun setPalette(k: PaletteKey) {
        ThemePrefs.applyPalette(k)
        save(mapOf("palette" to k.key))
    }

    fun setMode(m: ThemeMode) {
        ThemePrefs.applyMode(m)
        save(mapOf("mode" to m.key))
    }

    fun setTextSize(t: TextSize) {
        ThemePrefs.applyTextSize(t)
        save(mapOf("text_size" to t.key))
    }

    fun setShopPalette(k: PaletteKey) {
        ThemePrefs.applyShopPalette(k)
        save(mapOf("shop_palette" to k.key))
    }
}
