package com.galdavio.pos.ui.backoffice

/** Default item key: none. */
internal fun noItemKey(item: Any?): Nothing? = null
