package com.galdavio.pos.data.remote

/** Schedule H/H1 register. */
data class H1Register(
    val from: String,
    val to: String,
    val rows: List<H1Row>,
)
