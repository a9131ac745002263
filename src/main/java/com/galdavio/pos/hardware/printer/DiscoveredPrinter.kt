package com.galdavio.pos.hardware.printer

/**
 * A printer found by a scan. The address is whatever the transport needs to open it.
 */
data class DiscoveredPrinter(
    val name: String,
    val address: String,
    val type: PrinterConnectionType = PrinterConnectionType.BLUETOOTH,
    /** True when the OS already has this device paired. */
    val isPaired: Boolean = true,
)
