package com.galdavio.pos.ui.billing

/**
 * UNREACHABLE is kept apart from CLOSED: the server couldn't be asked.
 */
enum class ShiftState {
    /** The shift check hasn't finished yet. */
    CHECKING,

    /** A shift is open. */
    OPEN,

    /** No open shift. */
    CLOSED,

    /** The shift check couldn't reach the server. */
    UNREACHABLE,

    /** The shift was left open for later. */
    LEFT_OPEN
}
