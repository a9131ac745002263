package com.galdavio.pos

/** Wipe local POS tables. */
suspend fun MainActivity.startFreshClear() {
    // Empties every table in the database; the schema remains.
    database.clearAllTables()
}
