/*
 * Names the transport a DiscoveredPrinter is reached over; BLUETOOTH is its default.
 */
package com.galdavio.pos.hardware.printer

enum class PrinterConnectionType {
    BLUETOOTH,
    USB,
    VIRTUAL,
}
