package com.galdavio.pos.util

/** One invoice table header cell: [key], its measured [width], starting [x]. */
class Col(val key: String, val width: Float, val x: Float)
