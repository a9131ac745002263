/*
 * Key function that ignores its conversion and always returns null.
 */
package com.galdavio.pos.ui.backoffice

import com.galdavio.pos.data.remote.ConversionDto

private val RepackNullKey: (ConversionDto) -> Nothing? = { null }
