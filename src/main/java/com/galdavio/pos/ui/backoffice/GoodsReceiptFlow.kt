package com.galdavio.pos.ui.backoffice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Estado de navegación singleton para el flujo de Recepción de Mercancías.
 *
 *  - [open] indica si el flujo está abierto.
 *  - [changed] es un contador observable de cambios.
 */
object GoodsReceiptFlow {
    /**
     * These are Compose states, so a write recomposes the readers. Being an object, the values
     * last until the process ends.
     */
    var open: Boolean by mutableStateOf(false)

    var changed: Int by mutableIntStateOf(0)
}
