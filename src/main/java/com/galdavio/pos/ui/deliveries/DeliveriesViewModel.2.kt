package com.galdavio.pos.ui.deliveries

import java.util.Locale

/** Whole-number quantities read as "10", fractional ones as "2.5". */
fun plain(v: Double): String =
    if (v % 1.0 == 0.0) v.toLong().toString()
    else "%.3f".format(Locale.US, v).trimEnd('0').trimEnd('.')
