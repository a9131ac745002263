package com.galdavio.pos

import android.app.Application
import com.galdavio.pos.push.Push
import com.galdavio.pos.ui.i18n.Lang

// Inicializa el idioma y los canales de notificación al arrancar el proceso.
class GaldavioApp : Application() {
    /**
     * Runs once per process, before any activity, service or receiver starts.
     */
    override fun onCreate() {
        super.onCreate()
        Lang.init(this)
        Push.createChannels(this)
    }
}
