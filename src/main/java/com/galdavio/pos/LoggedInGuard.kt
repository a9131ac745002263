package com.galdavio.pos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Drop logged-in mode once the session has ended, i.e. when [ended] is above
 * zero.
 */
fun guardLoggedIn(
    ended: State<Int>,
    loggedIn: MutableState<Boolean>,
) {
    // This only clears the flag; zero or below never sets it back to true.
    if (ended.value > 0) loggedIn.value = false
}
