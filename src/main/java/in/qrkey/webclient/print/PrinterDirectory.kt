package `in`.qrkey.webclient.print

import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbManager
import `in`.qrkey.webclient.util.PermissionGate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Discovers printers the phone can already reach over Bluetooth or USB,
 * without asking the user to type an address. Network printers are not
 * discovered here, so they only appear once saved.
 */
object PrinterDirectory {

    /**
     * Device-major-class constants from android.bluetooth.BluetoothClass.Device.Major.
     * Anything explicitly non-printer is filtered out (phones, audio gear, wearables, etc.).
     * Devices whose bluetoothClass is null (class not advertised) are always allowed through.
     */
    private val NOT_PRINTER_MAJORS = setOf(
        0x0400, // AUDIO_VIDEO
        0x0200, // PHONE
        0x0100, // COMPUTER
        0x0700, // WEARABLE
        0x0900, // HEALTH
        0x0800, // TOY
    )

    data class Found(val name: String, val kind: String, val id: String)

    /** Bluetooth bonded devices that don't advertise a non-printer class. Needs BLUETOOTH_CONNECT. */
    fun pairedBluetooth(context: Context): List<Found> {
        if (!PermissionGate.hasBluetoothConnect(context)) return emptyList()
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        return try {
            // bondedDevices can be null, and a device with no bluetoothClass passes the filter
            // because null is not in the set.
            adapter.bondedDevices.orEmpty()
                .filter { it.bluetoothClass?.majorDeviceClass !in NOT_PRINTER_MAJORS }
                .map { Found(name = it.name ?: it.address, kind = "bluetooth", id = it.address) }
                .sortedBy { it.name.lowercase() }
        } catch (_: SecurityException) {
            // The permission can still be refused at call time after the check, so this falls back
            // to an empty list.
            emptyList()
        }
    }

    /** Resolve a bluetooth printer by name to its current address, if it's still paired. */
    fun pairedAddressByName(context: Context, name: String): String? =
        pairedBluetooth(context).firstOrNull { it.name == name }?.id

    /** USB devices that expose a bulk-OUT endpoint (i.e. something writable). */
    fun usbPrinters(context: Context): List<Found> {
        val usb = context.getSystemService(UsbManager::class.java) ?: return emptyList()
        // sortedBy on a Boolean puts false before true, so devices with a printer-class interface
        // come first, and the stable sort keeps each group's order.
        return usb.deviceList.values
            .filter { Transports.bulkOut(it) != null }
            .sortedBy { !Transports.isPrinterClass(it) } // printer-class interfaces first
            .map { device ->
                val name = runCatching { device.productName }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: String.format("USB printer %04x:%04x", device.vendorId, device.productId)
                // A blank or unreadable productName becomes a hex id, e.g. vendor 0x1234, product
                // 0x00ab gives "USB printer 1234:00ab".
                Found(name = name, kind = "usb", id = Transports.usbKey(device))
            }
    }

    /**
     * Printers saved via [PrinterStore], plus anything discoverable now that isn't
     * already covered by a saved entry of the same kind and address.
     */
    fun posList(context: Context): JSONArray {
        val saved = PrinterStore(context).all()
        val out = JSONArray()
        val labels = mapOf("bluetooth" to "Bluetooth", "network" to "Wi-Fi", "usb" to "USB")

        for (printer in saved) {
            out.put(
                JSONObject()
                    .put("name", printer.name)
                    .put("displayName", "${printer.name} (${labels[printer.type]})")
                    .put("isDefault", printer.isDefault)
                    .put("kind", printer.type),
            )
        }

        // A discovered device is dropped when a saved printer has the same kind and an address
        // equal to its id, ignoring case, so a saved printer never appears twice.
        val discovered = (pairedBluetooth(context) + usbPrinters(context))
            .filter { d -> saved.none { it.type == d.kind && it.address.equals(d.id, ignoreCase = true) } }

        // Discovered entries are listed after saved ones and are never the default.
        for (d in discovered) {
            out.put(
                JSONObject()
                    .put("name", d.name)
                    .put("displayName", "${d.name} (${labels[d.kind]})")
                    .put("isDefault", false)
                    .put("kind", d.kind),
            )
        }
        return out
    }
}
