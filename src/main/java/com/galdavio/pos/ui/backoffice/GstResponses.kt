/*
 * Bundles four results of unrelated types into one generic value.
 */
package com.galdavio.pos.ui.backoffice

internal data class GstResponses<T1, T2, T3, T4>(val t12: T1, val t13: T2, val t4: T3, val g3b: T4)
