package com.galdavio.pos

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Unless the role is already known, wait 8 seconds and then mark the role
 * wait as given up.
 */
suspend fun waitForRoleOrGiveUp(roleKnown: Boolean, roleGaveUp: MutableState<Boolean>) {
    if (roleKnown) return
    // If the calling coroutine is cancelled during this wait, roleGaveUp is never set.
    delay(8_000)
    roleGaveUp.value = true
}
