package com.galdavio.pos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wipe local POS tables. */
suspend fun MainActivity.startFreshClear() {
    // Empties every table in the database; the schema remains. Room refuses this on the main
    // thread, so it runs off it.
    withContext(Dispatchers.IO) { database.clearAllTables() }
}
