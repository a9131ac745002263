package com.galdavio.pos

import androidx.compose.runtime.MutableState

/** Mark the session logged in unless startFreshIfSomeoneElse returns true. */
suspend fun MainActivity.checkFreshStart(loggedIn: MutableState<Boolean>) {
    // When it returns true, loggedIn stays false.
    if (!startFreshIfSomeoneElse()) {
        loggedIn.value = true
    }
}
