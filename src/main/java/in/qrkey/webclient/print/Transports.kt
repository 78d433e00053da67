/*
 * Sends a finished print job as raw bytes to a printer over one of three links: a TCP socket on
 * the local network, a Bluetooth RFCOMM socket, or a USB bulk endpoint. A caller passes a
 * PrintTarget to write, and the matching private writer handles it. Each writer checks permissions
 * and the adapter first, then opens a connection, pushes the bytes and closes it. Every failure
 * reaches the caller as an IOException with a message meant for the user. The object keeps no
 * state between calls; requestUsbPermission blocks until the user answers the system dialog.
 */
package `in`.qrkey.webclient.print

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

import androidx.core.content.ContextCompat

import `in`.qrkey.webclient.util.EventLog
import `in`.qrkey.webclient.util.PermissionGate

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Holds only constants and functions, so concurrent calls share nothing except the system services
 * they look up.
 */
object Transports {

    /**
     * Bounds only the TCP connect in writeNetwork; reachable takes its own timeout.
     */
    private const val CONNECT_TIMEOUT_MS = 5000

    /* ═══════════════════════════════════════ Dispatch ═══════════════════════════════════════ */

    /** Write [bytes] to [target]. Each transport opens its own socket/connection and closes it
     *  afterwards. */
    fun write(context: Context, target: PrintTarget, bytes: ByteArray) = when (target) {
        is PrintTarget.Network -> writeNetwork(context, target.host, target.port, bytes)
        is PrintTarget.Bluetooth -> writeBluetooth(context, target.address, bytes)
        is PrintTarget.Usb -> writeUsb(context, target.usbKey, bytes)
    }

    /* ═══════════════════════════════════════ Network (LAN) ═══════════════════════════════════════ */

    private fun writeNetwork(context: Context, host: String, port: Int, bytes: ByteArray) {
        // The check runs before any socket exists, so a missing permission never turns into a
        // confusing connect error.
        if (!PermissionGate.hasLocalNetwork(context)) {
            throw IOException(
                "Local network access not allowed. Open QRkey and allow " +
                    "\"access local network devices\" to print to $host."
            )
        }
        Socket().use { socket ->
            try {
                // Connect errors are rethrown with host, port and the exception class name, and
                // the original is kept as the cause.
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            } catch (e: IOException) {
                throw IOException("Could not reach the printer at $host:$port " +
                    "(${e.javaClass.simpleName})", e)
            }
            // Reads time out after 10 s; with no-delay set, the job goes out without Nagle
            // batching.
            socket.soTimeout = 10_000
            socket.tcpNoDelay = true
            socket.getOutputStream().apply {
                // The whole job goes out in one write, unlike the chunked Bluetooth and USB paths.
                write(bytes)
                flush()
            }
            // Half-close our write side to mark the end of the job. Best-effort: a failure here
            // is ignored.
            try {
                socket.shutdownOutput()
            } catch (_: IOException) {
            }
        }
    }

    /** Quick reachability probe. Returns true only if a TCP connect to [host]:[port] succeeds
     *  within [timeoutMs]; false on any I/O error. */
    fun reachable(host: String, port: Int, timeoutMs: Int = 1500): Boolean = try {
        // use closes the probe socket whether or not the connect succeeds, so a successful check
        // leaves nothing open.
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        true
    } catch (_: IOException) {
        false
    }

    /* ═══════════════════════════════════════ Bluetooth (SPP) ═══════════════════════════════════════ */

    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Print over Bluetooth SPP.
     *
     * The connection tries the SECURE socket first, then insecure, then a forced RFCOMM
     * channel 1 via reflection. Each attempt catches `Exception`; if none connects, a normal
     * `IOException` is thrown.
     */
    private fun writeBluetooth(context: Context, address: String, bytes: ByteArray) {
        if (!PermissionGate.hasBluetoothConnect(context)) {
            throw IOException("Nearby devices (Bluetooth) permission not granted. Open QRkey → Printers to allow it.")
        }
        // A missing BluetoothManager and a null adapter both end up as the same IOException.
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IOException("This device has no Bluetooth")
        if (!adapter.isEnabled) throw IOException("Bluetooth is turned off")
        val device = try {
            // getRemoteDevice rejects lowercase hex digits, so "aa:bb:cc:dd:ee:ff" is uppercased
            // first.
            adapter.getRemoteDevice(address.uppercase())
        } catch (e: IllegalArgumentException) {
            throw IOException("Bad Bluetooth address $address")
        }

        // Stop an in-progress discovery before connecting. This needs BLUETOOTH_SCAN, so it is
        // guarded rather than called blindly.
        if (PermissionGate.hasBluetoothScan(context)) {
            try {
                if (adapter.isDiscovering) adapter.cancelDiscovery()
            } catch (e: SecurityException) {
                // Scan permission denied: leave discovery as-is rather than crash.
            }
        }

        val socket = connectRfcomm(device)
        // After the chunks are sent, the hold is bytes/8 + 300 ms. For example, 8,000 bytes waits
        // 1,300 ms, while 40,000 bytes would give 5,300 ms and is capped to 3,000 ms.
        try {
            val out = socket.outputStream
            // Feed the data in 512-byte chunks with a short pause after each.
            for (r in PrintRules.chunkRanges(bytes.size, BT_CHUNK)) {
                out.write(bytes, r.first, r.last - r.first + 1)
                out.flush()
                Thread.sleep(BT_CHUNK_PAUSE_MS)
            }
            // Hold the connection before closing, scaled to the job size and capped at 3 s.
            Thread.sleep((bytes.size / 8 + 300L).coerceAtMost(3000L))
        } catch (e: IOException) {
            // Only IOException is rewrapped here; other exceptions, such as an interrupt during
            // sleep, pass through while finally still closes the socket.
            throw IOException("Lost the Bluetooth printer ${safeName(device)} while printing " +
                "(${e.message ?: e.javaClass.simpleName})", e)
        } finally {
            // An error from close is swallowed, so it can never hide the exception that ended the
            // write.
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
    }

    /** Try secure → insecure → channel-1 in turn, catching any exception from each attempt.
     *  Logs which strategy connected when it is not the secure one. */
    @SuppressLint("MissingPermission")
    private fun connectRfcomm(device: BluetoothDevice): BluetoothSocket {
        // List order is attempt order: the first strategy whose socket connects wins, and the rest
        // are not tried.
        val strategies: List<Pair<String, () -> BluetoothSocket>> = listOf(
            "secure" to { device.createRfcommSocketToServiceRecord(SPP_UUID) },
            "insecure" to { device.createInsecureRfcommSocketToServiceRecord(SPP_UUID) },
            "channel 1" to {
                // If the hidden method is missing or inaccessible, the reflection error is caught
                // like any other failed attempt.
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                m.invoke(device, 1) as BluetoothSocket
            },
        )
        var last: Exception? = null
        for ((label, make) in strategies) {
            // s sits outside try so that a socket created but not connected can still be closed
            // before the next strategy.
            var s: BluetoothSocket? = null
            try {
                s = make()
                s.connect()
                if (label != "secure") {
                    EventLog.app("Bluetooth printer ${safeName(device)} connected via $label RFCOMM")
                }
                return s
            } catch (e: Exception) {
                // Only the last failure survives, so the final message reports the channel-1
                // attempt's error.
                last = e
                try {
                    s?.close()
                } catch (_: IOException) {
                }
            }
        }
        // This point is reached only after all three strategies have failed.
        throw IOException("Could not connect to Bluetooth printer ${safeName(device)}. Is it on and " +
            "in range? (${last?.message ?: "connect failed"})", last)
    }

    /**
     * Reading the name can throw SecurityException without the connect permission, and the name
     * may be null; both cases fall back to the MAC address.
     */
    @SuppressLint("MissingPermission")
    private fun safeName(device: BluetoothDevice): String =
        try { device.name ?: device.address } catch (e: SecurityException) { device.address }

    /* ═══════════════════════════════════════ USB (OTG) ═══════════════════════════════════════ */

    /** Identity for a USB device: vendorId:productId. */
    fun usbKey(d: UsbDevice): String = "%04x:%04x".format(d.vendorId, d.productId)

    /**
     * Matching uses the usbKey text, e.g. vendorId 0x1a2b and productId 0x3c4d give "1a2b:3c4d".
     * With two identical devices attached, whichever comes first in deviceList is used.
     */
    fun findUsb(context: Context, key: String): UsbDevice? {
        val usb = context.getSystemService(UsbManager::class.java) ?: return null
        return usb.deviceList?.values?.firstOrNull { usbKey(it).equals(key, ignoreCase = true) }
    }

    private fun writeUsb(context: Context, vidPid: String, bytes: ByteArray) {
        val usb = context.getSystemService(UsbManager::class.java)
            ?: throw IOException("USB host is not supported on this phone")
        val device = findUsb(context, vidPid)
            ?: throw IOException("The USB printer is not connected")

        // Permission is settled before the endpoint lookup and openDevice, because openDevice
        // needs it.
        if (!usb.hasPermission(device)) {
            // This blocks the calling thread for up to 60 s. The receiver is delivered on the main
            // thread, so this path must run off it.
            if (!requestUsbPermission(context, usb, device)) {
                throw IOException("USB permission was not granted for ${device.productName ?: "the printer"}")
            }
        }
        val (iface, ep) = bulkOut(device)
            ?: throw IOException("This USB device has no printer output")

        val conn = usb.openDevice(device)
            ?: throw IOException("Could not open the USB printer (was it unplugged?)")
        try {
            // force = true detaches any kernel driver bound to the interface so the app can take
            // the endpoint.
            if (!conn.claimInterface(iface, true)) {
                throw IOException("The USB printer is busy")
            }
            // bulkTransfer may send fewer bytes than asked, so off advances by the count actually
            // sent. For example, 40,000 bytes go as 16,384, 16,384 and 7,232.
            var off = 0
            val chunk = 16_384
            while (off < bytes.size) {
                val n = minOf(chunk, bytes.size - off)
                val sent = conn.bulkTransfer(ep, bytes, off, n, 5_000)
                if (sent < 0) throw IOException("USB write failed (printer unplugged or out of paper?)")
                off += sent
            }
            // The interface is released only after a full write; close in finally runs on every
            // path.
            conn.releaseInterface(iface)
        } finally {
            conn.close()
        }
    }

    /** Pick the first bulk OUT endpoint, preferring interfaces that identify as USB Printer class
     *  (7) but falling back to any bulk-OUT endpoint. */
    fun bulkOut(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        // sortedBy is stable, so printer-class interfaces come first and each group keeps its
        // descriptor order.
        val ifaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }
        for (iface in ifaces) {
            for (i in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(i)
                // The first bulk OUT endpoint in that order is returned, even if the same
                // interface has others.
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT) return iface to ep
            }
        }
        // writeUsb turns this null into "no printer output".
        return null
    }

    /**
     * Returns true if the device-level class or any interface reports the printer class.
     */
    fun isPrinterClass(device: UsbDevice): Boolean {
        if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) return true
        return (0 until device.interfaceCount)
            .any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
    }

    /** Request the OS USB-permission dialog and block up to 60 s for the answer. */
    fun requestUsbPermission(context: Context, usb: UsbManager, device: UsbDevice): Boolean {
        val app = context.applicationContext
        // Written on the receiver's thread and read after await; the latch makes the write visible
        // to this thread.
        var granted = false
        val latch = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action == ACTION_USB_PERMISSION) {
                    granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    latch.countDown()
                }
            }
        }
        // The receiver is not exported, and the PendingIntent names this package, so only this
        // app's broadcast reaches it.
        ContextCompat.registerReceiver(
            app, receiver, IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        try {
            val pi = PendingIntent.getBroadcast(
                app, 0, Intent(ACTION_USB_PERMISSION).setPackage(app.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
            )
            usb.requestPermission(device, pi)
            // The timeout result is ignored; a missed or late answer is covered by the re-check on
            // return.
            latch.await(60, TimeUnit.SECONDS)
        } finally {
            // Unregistering runs even if requestPermission throws, and its own errors are ignored.
            try { app.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
        // On timeout granted stays false, so the permission is asked of UsbManager once more.
        return granted || usb.hasPermission(device)
    }

    /**
     * Chunk length passed to PrintRules.chunkRanges for Bluetooth writes.
     */
    private const val BT_CHUNK = 512
    /**
     * Pause after each Bluetooth chunk; 512 bytes per 20 ms caps the rate at about 25 KB/s.
     */
    private const val BT_CHUNK_PAUSE_MS = 20L
    /**
     * Shared by the filter, the PendingIntent and the action check in onReceive, so all three must
     * use this same value.
     */
    private const val ACTION_USB_PERMISSION = "in.qrkey.webclient.USB_PERMISSION"
}
