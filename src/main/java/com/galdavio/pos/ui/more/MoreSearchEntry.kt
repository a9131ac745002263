package com.galdavio.pos.ui.more

/** One row in the “search anything” index — a screen somewhere inside More, reachable from here. */
class MoreSearchEntry(
    val title: String,      // the screen's name
    val where: String,      // the section it lives in
    val words: String,      // extra words a shopkeeper might type
    val allowed: Boolean,   // whether the user may open it
    val open: () -> Unit
)
