/*
 * Stores the chosen printer, paper width and auto-print flag in private shared preferences, lists
 * paired Bluetooth devices and attached USB devices that look like printers, and sends raw ESC/POS
 * bytes to one of them. print() works out the target address and picks the connection type from
 * it. On Dispatchers.IO it then hands the bytes to the USB bulk-transfer path or the Bluetooth
 * RFCOMM path. Each path sets isPrinting back to false on every exit, while printStatusMessage
 * holds short progress or error text until clearStatus() resets it. Failures come back as
 * Result.failure rather than as thrown exceptions.
 */
package com.galdavio.pos.hardware.printer

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * ESC/POS printing over Bluetooth or POS USB.
 *
 * Progress is published through [isPrinting] and [printStatusMessage].
 * If something goes wrong, a clear, owner-friendly message is returned — no stack traces.
 */
object PrinterService {

    /**
     * Preference file and key names; renaming any of them makes settings saved earlier unreadable,
     * so the getters fall back to their defaults.
     */
    private const val PREFS_NAME = "galdavio_printer_prefs"
    private const val KEY_PRINTER_NAME = "selected_printer_name"
    private const val KEY_PRINTER_ADDRESS = "selected_printer_address"
    private const val KEY_PRINTER_TYPE = "selected_printer_type"
    private const val KEY_PAPER_COLS = "paper_width_cols"
    private const val KEY_AUTO_PRINT = "auto_print_enabled"

    // Classic Serial Port Profile UUID
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    // Live print state for UI feedback
    private val _isPrinting = MutableStateFlow(false)
    /**
     * Read-only view for the UI; only this object writes through _isPrinting.
     */
    val isPrinting: StateFlow<Boolean> = _isPrinting.asStateFlow()

    /**
     * Null means there is no status to show; each print step sets it, and clearStatus() resets it.
     */
    private val _printStatusMessage = MutableStateFlow<String?>(null)
    val printStatusMessage: StateFlow<String?> = _printStatusMessage.asStateFlow()

    /**
     * Every getter and setter reopens the same private preference file through this helper, so the
     * object itself caches no settings.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null until savePrinter() has stored an address; print() then falls into the VIRTUAL
     * branch and fails.
     */
    fun getSavedPrinterAddress(context: Context): String? =
        prefs(context).getString(KEY_PRINTER_ADDRESS, null)

    fun getSavedPrinterName(context: Context): String? =
        prefs(context).getString(KEY_PRINTER_NAME, null)

    /**
     * A missing value defaults to VIRTUAL; a stored string that matches no enum constant makes
     * valueOf throw, which is caught and also mapped to VIRTUAL.
     */
    fun getSavedPrinterType(context: Context): PrinterConnectionType =
        try {
            PrinterConnectionType.valueOf(
                prefs(context).getString(KEY_PRINTER_TYPE, PrinterConnectionType.VIRTUAL.name) ?: "VIRTUAL"
            )
        } catch (_: Exception) {
            PrinterConnectionType.VIRTUAL
        }

    /**
     * Writes name, address and type through one editor; apply() writes to disk asynchronously, but
     * later reads of these preferences see the new values at once.
     */
    fun savePrinter(
        context: Context,
        name: String,
        address: String,
        type: PrinterConnectionType = PrinterConnectionType.BLUETOOTH,
    ) {
        prefs(context).edit()
            .putString(KEY_PRINTER_NAME, name)
            .putString(KEY_PRINTER_ADDRESS, address)
            .putString(KEY_PRINTER_TYPE, type.name)
            .apply()
    }

    /** Number of characters per receipt line; defaults to 32. */
    fun getPaperWidthCols(context: Context): Int =
        prefs(context).getInt(KEY_PAPER_COLS, 32)

    /**
     * No range check is made, so any column count passed in is stored and later returned by
     * getPaperWidthCols.
     */
    fun setPaperWidthCols(context: Context, cols: Int) {
        prefs(context).edit().putInt(KEY_PAPER_COLS, cols).apply()
    }

    /**
     * Defaults to false, so auto-print stays off until it is enabled.
     */
    fun isAutoPrintEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_PRINT, false)

    fun setAutoPrintEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_PRINT, enabled).apply()
    }

    /** Real Bluetooth printing needs BLUETOOTH_CONNECT on Android 12+. */
    fun hasBluetoothPermission(context: Context): Boolean {
        // Below API 31 the runtime BLUETOOTH_CONNECT permission does not exist, so the check
        // passes.
        if (android.os.Build.VERSION.SDK_INT < 31) return true
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Lists bonded devices only, with no discovery scan, and returns every bonded device as a
     * BLUETOOTH printer whatever its device class.
     */
    fun getPairedBluetoothPrinters(context: Context): List<DiscoveredPrinter> {
        // A missing or disabled adapter gives an empty list rather than an error.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()

        return try {
            adapter.bondedDevices?.map { device ->
                DiscoveredPrinter(
                    name = device.name ?: "Unknown Bluetooth Device",
                    address = device.address,
                    type = PrinterConnectionType.BLUETOOTH,
                    isPaired = true
                )
            } ?: emptyList()
        } catch (_: SecurityException) {
            // Reading bonded devices without permission throws SecurityException; it is swallowed
            // and shows up as no printers.
            emptyList()
        }
    }

    /**
     * Returns only Bluetooth results; USB devices are listed by getConnectedUsbPrinters.
     */
    fun getPairedPrinters(context: Context): List<DiscoveredPrinter> = getPairedBluetoothPrinters(context)

    /**
     * A device counts as a printer if any interface has the USB printer class or any endpoint is
     * bulk OUT, so a device with a bulk OUT endpoint qualifies even without the printer class.
     */
    fun getConnectedUsbPrinters(context: Context): List<DiscoveredPrinter> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        val deviceList = usbManager.deviceList ?: return emptyList()
        
        val printers = mutableListOf<DiscoveredPrinter>()
        for ((_, device) in deviceList) {
            // Check printer interface class (usbClass = 7) or presence of Bulk OUT endpoints
            var isPrinter = false
            // The inner break only leaves the endpoint loop, so the check at the end of each pass
            // stops the interface loop once one interface qualifies.
            for (i in 0 until device.interfaceCount) {
                val intf = device.getInterface(i)
                if (intf.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    isPrinter = true
                    break
                }
                for (e in 0 until intf.endpointCount) {
                    val ep = intf.getEndpoint(e)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                        isPrinter = true
                        break
                    }
                }
                if (isPrinter) break
            }
            
            if (isPrinter) {
                // Falls back to the system device name when the product string is null; the
                // numbered label is used only if that is blank too.
                val label = device.productName ?: device.deviceName
                val cleanName = if (label.isNullOrBlank()) "USB POS Printer #${device.deviceId}" else label
                // The address is USB: plus the device id, the same form print() routes on and
                // printViaUsb() searches for; for example, id 1003 gives USB:1003.
                printers.add(
                    DiscoveredPrinter(
                        name = cleanName,
                        address = "USB:${device.deviceId}",
                        type = PrinterConnectionType.USB,
                        isPaired = true
                    )
                )
            }
        }
        return printers
    }

    /**
     * Sends raw ESC/POS bytes to the target printer address.
     */
    suspend fun print(context: Context, payload: ByteArray, targetAddress: String? = null): Result<String> {
        // An explicit target wins over the saved address; with neither, address is null and the
        // print goes to the VIRTUAL branch.
        val address = targetAddress ?: getSavedPrinterAddress(context)
        
        // For example, null, blank or MOCK_PRINTER go to VIRTUAL, USB:1003 goes to USB, and any
        // other address, such as a Bluetooth MAC, uses the saved type.
        val connType = if (address == null || address.isBlank() || address == "MOCK_PRINTER") {
            PrinterConnectionType.VIRTUAL
        } else if (address.startsWith("USB:")) {
            PrinterConnectionType.USB
        } else {
            getSavedPrinterType(context)
        }

        // State updates and blocking I/O both happen on the IO dispatcher; StateFlow values can be
        // set from any thread.
        return withContext(Dispatchers.IO) {
            _isPrinting.value = true
            _printStatusMessage.value = "Preparing receipt..."

            when (connType) {
                // VIRTUAL is not a print target here: the branch resets the flags at once and
                // returns a failure that points the user to settings.
                PrinterConnectionType.VIRTUAL -> {
                    _isPrinting.value = false
                    _printStatusMessage.value = "No printer set up"
                    Result.failure(IllegalStateException("No printer set up. Choose one in Settings → Printer."))
                }
                PrinterConnectionType.USB -> {
                    printViaUsb(context, address, payload)
                }
                PrinterConnectionType.BLUETOOTH -> {
                    // Permission is checked before any socket work because, on API 31 and later,
                    // connecting without it throws SecurityException.
                    if (!hasBluetoothPermission(context)) {
                        _isPrinting.value = false
                        _printStatusMessage.value = "Bluetooth not allowed"
                        // return@withContext leaves only the lambda, so this failure becomes the
                        // value of withContext and therefore of print().
                        return@withContext Result.failure(
                            SecurityException("Allow Galdavio to use nearby devices: open Settings → Printer and tap Allow.")
                        )
                    }
                    printViaBluetooth(address, payload)
                }
            }
        }
    }

    // ── Transfer POS USB Direct Print ──────────────────────────────────────
    private suspend fun printViaUsb(context: Context, address: String?, payload: ByteArray): Result<String> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        // Each early return below resets isPrinting, because print() has already set it to true
        // and relies on this method to clear it.
        if (usbManager == null) {
            _isPrinting.value = false
            _printStatusMessage.value = "USB subsystem unavailable"
            return Result.failure(IllegalStateException("USB Manager unavailable"))
        }

        // Strips the prefix to compare against each attached device id; deviceIdStr is null only
        // when address is null, and then no device matches.
        val deviceIdStr = address?.removePrefix("USB:")
        val targetDevice = usbManager.deviceList.values.find { 
            it.deviceId.toString() == deviceIdStr || address == "USB:${it.deviceId}"
        }

        if (targetDevice == null) {
            _isPrinting.value = false
            _printStatusMessage.value = "USB Printer disconnected"
            return Result.failure(IllegalStateException("USB Printer not found"))
        }

        // Without permission, the system dialog is requested and this print fails at once; the
        // user must print again after granting, as the returned message says.
        if (!usbManager.hasPermission(targetDevice)) {
            // Setting the package makes the permission broadcast explicit to this app.
            val actionIntent = Intent("com.galdavio.pos.USB_PERMISSION").apply {
                `package` = context.packageName
            }
            // From API 31 a PendingIntent must state its mutability, and it must be mutable here
            // because the USB system adds the device and grant result as extras.
            val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendingIntent = PendingIntent.getBroadcast(context, 0, actionIntent, flags)
            usbManager.requestPermission(targetDevice, pendingIntent)
            
            _isPrinting.value = false
            _printStatusMessage.value = "Allow the USB printer"
            return Result.failure(SecurityException("Tap OK to let Galdavio use the USB printer, then print again."))
        }

        // Declared outside try so that finally can release the interface and close the connection
        // on every path, including the early return inside try.
        var connection: android.hardware.usb.UsbDeviceConnection? = null
        var usbInterface: android.hardware.usb.UsbInterface? = null

        return try {
            _printStatusMessage.value = "Connecting to USB printer..."
            
            connection = usbManager.openDevice(targetDevice)
            if (connection == null) {
                _isPrinting.value = false
                _printStatusMessage.value = "Could not open USB connection"
                return Result.failure(IllegalStateException("Failed to open USB device connection"))
            }

            // Find output bulk endpoint
            var bulkOutEndpoint: android.hardware.usb.UsbEndpoint? = null
            // Picks the first bulk OUT endpoint across all interfaces and remembers its interface,
            // which must be claimed before any transfer.
            for (i in 0 until targetDevice.interfaceCount) {
                val intf = targetDevice.getInterface(i)
                for (e in 0 until intf.endpointCount) {
                    val ep = intf.getEndpoint(e)
                    if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                        bulkOutEndpoint = ep
                        usbInterface = intf
                        break
                    }
                }
                if (bulkOutEndpoint != null) break
            }

            if (usbInterface != null && bulkOutEndpoint != null) {
                // force set to true detaches a kernel driver bound to the interface, if there is
                // one.
                connection.claimInterface(usbInterface, true)
                
                _printStatusMessage.value = "Streaming ESC/POS to USB..."
                
                // Send in 4KB chunks
                val chunkSize = 4096
                // Sends at most 4096 bytes per transfer, each with a 5000 ms timeout; for example,
                // a 10000-byte payload goes as 4096, 4096 and 1808.
                var offset = 0
                while (offset < payload.size) {
                    val length = minOf(chunkSize, payload.size - offset)
                    val chunk = payload.copyOfRange(offset, offset + length)
                    val transferred = connection.bulkTransfer(bulkOutEndpoint, chunk, length, 5000)
                    // A negative result means the transfer failed or timed out; the throw lands in
                    // the catch below, which reports it as a failure.
                    if (transferred < 0) {
                        throw IllegalStateException("USB bulk transfer failed with code $transferred")
                    }
                    offset += length
                }

                delay(200) // Wait for flush
                _isPrinting.value = false
                _printStatusMessage.value = "Printed successfully via USB"
                Result.success("Receipt printed to ${targetDevice.productName ?: "USB Printer"}")
            } else {
                _isPrinting.value = false
                _printStatusMessage.value = "No compatible bulk OUT endpoint"
                Result.failure(IllegalStateException("USB Printer interface incompatible"))
            }
        } catch (e: Exception) {
            // Any exception, including a failed bulk transfer, resets the state and is returned as
            // a failure, not rethrown.
            _isPrinting.value = false
            _printStatusMessage.value = "USB print error: ${e.localizedMessage}"
            Result.failure(e)
        } finally {
            // Cleanup errors are ignored, so they cannot replace the result already returned.
            try {
                usbInterface?.let { connection?.releaseInterface(it) }
                connection?.close()
            } catch (_: Exception) {}
        }
    }

    // ── Bluetooth SPP Print ────────────────────────────────────────────────
    private suspend fun printViaBluetooth(address: String?, payload: ByteArray): Result<String> {
        // Opens a serial socket, streams raw bytes, closes the socket.
        // Must run off the main thread; print() calls this on Dispatchers.IO.
        var socket: BluetoothSocket? = null
        var out: OutputStream? = null

        return try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // The Bluetooth path first checks the adapter here, since it may be missing or
            // switched off.
            if (adapter == null || !adapter.isEnabled) {
                _isPrinting.value = false
                _printStatusMessage.value = "Bluetooth is disabled or unavailable"
                return Result.failure(IllegalStateException("Bluetooth is disabled"))
            }

            val targetAddress = address
            // The parameter is nullable, so a blank or missing address is caught here before
            // getRemoteDevice is called.
            if (targetAddress.isNullOrBlank()) {
                _isPrinting.value = false
                _printStatusMessage.value = "No Bluetooth printer configured"
                return Result.failure(IllegalStateException("No printer address specified"))
            }

            _printStatusMessage.value = "Connecting to Bluetooth printer..."
            // getRemoteDevice throws IllegalArgumentException for a malformed MAC address, and the
            // catch below turns that into a failure.
            val device = adapter.getRemoteDevice(targetAddress)

            // Cancel discovery to free resources before socket creation
            try {
                // Only a SecurityException from cancelling discovery is ignored, so the connect
                // still goes ahead.
                adapter.cancelDiscovery()
            } catch (_: SecurityException) {}

            // Secure RFCOMM socket to the SPP service; connect() blocks until it connects or
            // fails, which is why this runs on the IO dispatcher.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()

            out = socket.outputStream
            _printStatusMessage.value = "Streaming ESC/POS to printer..."
            // The whole payload is written in one call, unlike the chunked USB path.
            out.write(payload)
            out.flush()

            // Give the printer a brief moment to drain its buffer before closing
            delay(300)

            _isPrinting.value = false
            _printStatusMessage.value = "Printed successfully"
            Result.success("Receipt printed to ${device.name ?: targetAddress}")
        } catch (e: Exception) {
            _isPrinting.value = false
            _printStatusMessage.value = "Bluetooth print error: ${e.localizedMessage}"
            Result.failure(e)
        } finally {
            // The stream is closed before the socket, each in its own try, so a failure on the
            // first still lets the second close.
            try { out?.close() } catch (_: Exception) {}
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /** Prints the test slip at [cols], with the shop's UPI QR under it when [upiQrUrl] is given. */
    suspend fun testPrint(context: Context, cols: Int, upiQrUrl: String?): Result<String> =
        print(context, ThermalPrinterManager.generateTestReceipt(cols) +
            (upiQrUrl?.let { ThermalPrinterManager.generateEscPosQrRaster(it) } ?: byteArrayOf()))

    /** Clear any transient status after the UI has shown it. */
    fun clearStatus() { _printStatusMessage.value = null }
}
