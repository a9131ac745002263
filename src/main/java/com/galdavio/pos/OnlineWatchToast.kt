package com.galdavio.pos

import android.content.Context
import android.widget.Toast
import com.galdavio.pos.ui.online.OnlineWatch

/**
 * Runs the online watch; each message it reports plays a chime and is shown
 * as a long toast.
 */
suspend fun showOnlineWatchToast(appContext: Context) {
    // For each reported message, the chime plays before its toast is shown.
    val said: (String) -> Unit = { said ->
        OnlineWatch.chime()
        Toast.makeText(appContext, said, Toast.LENGTH_LONG).show()
    }
    OnlineWatch.run(said)
}
