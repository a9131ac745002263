/*
 * Defines a read-only default set of six rule keys.
 */
package com.galdavio.pos.ui.audit

/**
 * setOf keeps this listed order when iterated.
 */
val DEFAULT_RULES = setOf("due", "high_value", "top_sellers", "not_moved", "random", "negative")
