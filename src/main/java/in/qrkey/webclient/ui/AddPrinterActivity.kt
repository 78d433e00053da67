/*
 * Builds the add-printer screen with three tabs (Bluetooth, network and USB). Each tab redraws the
 * whole content column from scratch through renderTab, which reads its state from fields.
 * Bluetooth discovery and pairing results arrive through a broadcast receiver that is registered
 * on the first scan. The network subnet scan runs on a single background worker and posts its
 * results back to the UI thread. Every add path first saves the printer through PrinterStore, then
 * opens PrinterDetailActivity and closes this screen, so at most one printer is added per visit.
 */
package `in`.qrkey.webclient.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import `in`.qrkey.webclient.R
import `in`.qrkey.webclient.print.NetworkScanner
import `in`.qrkey.webclient.print.PrinterDirectory
import `in`.qrkey.webclient.print.PrinterStore
import `in`.qrkey.webclient.print.SavedPrinter
import `in`.qrkey.webclient.print.Transports
import `in`.qrkey.webclient.ui.kit.NativeScreen
import `in`.qrkey.webclient.util.PermissionGate

import java.util.concurrent.Executors

/**
 * Adds a printer over Bluetooth, Wi-Fi / LAN or USB, one tab each.
 *
 * The Bluetooth tab also lists discoverable devices so the user can pair in-app; a device is only
 * saved as a printer once it has bonded.
 */
class AddPrinterActivity : NativeScreen() {
    override val keep = -1

    /**
     * Selects the tab renderTab draws: 0 is Bluetooth, 1 is network, and any other value falls
     * through to USB. It is set from the launch extra and from the segmented control.
     */
    private var tab = 0
    /**
     * Assigned in onCreate after the segmented control is built, which is why renderTab checks
     * isInitialized before touching it.
     */
    private lateinit var content: LinearLayout

    /**
     * A single thread, so the network scan and USB permission lookups run one at a time off the UI
     * thread. onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()

    // Live Bluetooth discovery.
    private val found = LinkedHashMap<String, BluetoothDevice>()  // keyed by MAC
    /**
     * True from a successful adapter.startDiscovery until DISCOVERY_FINISHED arrives or
     * stopDiscovery runs. It hides the "Scan again" button and shows the scanning note.
     */
    private var discovering = false
    /**
     * Keeps the Nearby card, with its empty-result message, visible after a scan that found
     * nothing.
     */
    private var scannedBluetooth = false   // a scan has run at least once
    /**
     * The receiver is registered lazily on the first permitted scan, so onDestroy only unregisters
     * when this is set.
     */
    private var receiverRegistered = false
    /**
     * Only a BOND_BONDED broadcast for this exact address saves a printer, so bonds completed
     * elsewhere just refresh the list.
     */
    private var pairing: String? = null     // the device whose pairing started here

    /** Hosts found by the subnet scan, null = not run yet. */
    private var networkResults: List<String>? = null
    /**
     * While true, the network tab shows the progress note instead of results and hides the scan
     * button.
     */
    private var scanningNetwork = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to the Bluetooth tab when the caller passes no EXTRA_TAB.
        tab = intent.getIntExtra(EXTRA_TAB, 0)
        setScreen("Add printer")

        // The segmented callback updates tab before re-rendering, so renderTab draws the newly
        // chosen tab.
        body.addView(ui.segmented(listOf("Bluetooth", "Wi-Fi / LAN", "USB"), tab) {
            tab = it
            renderTab()
        })
        content = ui.column()
        body.addView(content)
        renderTab()
    }

    override fun onResume() {
        super.onResume()
        // Re-read the paired list, e.g. after coming back from the system Bluetooth settings.
        renderTab()
    }

    /**
     * Discovery is cancelled before the receiver goes away, so the adapter is not left scanning
     * after the screen closes.
     */
    override fun onDestroy() {
        stopDiscovery()
        if (receiverRegistered) {
            try {
                unregisterReceiver(btReceiver)
            } catch (_: Exception) {
            } // already unregistered
        }
        // shutdown rejects new tasks but does not interrupt one already running.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Because every view is rebuilt on each call, any field change followed by renderTab is enough
     * to update the screen.
     */
    private fun renderTab() {
        if (!this::content.isInitialized) return
        content.removeAllViews()
        when (tab) {
            0 -> bluetoothTab()
            1 -> networkTab()
            else -> usbTab()
        }
    }

    // ── Bluetooth ───────────────────────────────────────────────────────────────

    private fun bluetoothTab() {
        // A null manager or adapter means the device has no Bluetooth, and the tab stops at the
        // info card.
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) {
            content.addView(infoCard("This phone has no Bluetooth."))
            return
        }
        if (!PermissionGate.hasBluetooth(this)) {
            val card = ui.card()
            card.addView(
                ui.listRow(
                    R.drawable.ic_bluetooth,
                    "Allow nearby devices",
                    "QRkey needs it to see your paired printers and print on them.",
                ),
            )
            // The callback re-renders whatever the outcome. A grant moves on to the enabled check,
            // and a denial redraws the same card.
            card.addView(ui.primary("Allow") {
                permissions.request(
                    PermissionGate.BLUETOOTH,
                    PermissionGate.BLUETOOTH_REASON,
                ) { renderTab() }
            })
            content.addView(card)
            return
        }
        if (!adapter.isEnabled) {
            val card = ui.card()
            card.addView(
                ui.listRow(R.drawable.ic_bluetooth, "Bluetooth is off", "Turn it on to use a Bluetooth printer."),
            )
            card.addView(ui.primary("Turn on Bluetooth") {
                try {
                    // Asks the system to enable Bluetooth. onResume re-renders when the user
                    // returns, picking up the new adapter state.
                    startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                } catch (_: Exception) {
                    toast("Turn on Bluetooth in quick settings")
                }
            })
            content.addView(card)
            return
        }

        // Saved printers are loaded once per render and used to mark paired devices that are
        // already added.
        val mine = PrinterStore(this).all()
        content.addView(ui.section("Paired printers"))
        val paired = PrinterDirectory.pairedBluetooth(this)
        val card = ui.card(8)
        if (paired.isEmpty()) card.addView(
            ui.body("No paired printers. Scan below to find and pair one.").apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) },
        )
        for (p in paired) {
            // Compared ignoring case because addBluetooth stores addresses uppercased, while the
            // paired list may report them differently.
            val already = mine.any { it.type == "bluetooth" && it.address.equals(p.id, ignoreCase = true) }
            val action =
                if (already) {
                    ui.badge("Added", ADDED_BG, ADDED_FG)
                } else {
                    ui.pill("Add") { addBluetooth(p.id, p.name) }
                }
            card.addView(ui.listRow(R.drawable.ic_bluetooth, p.name, p.id, action).apply { setPadding(ui.dp(8), ui.dp(6), ui.dp(4), ui.dp(6)) })
        }
        content.addView(card)

        // ── Nearby, not paired yet ──
        content.addView(ui.section("Nearby"))
        // Scan once to find printers, then a single "Scan again" control.
        if (discovering || found.isNotEmpty() || scannedBluetooth) {
            val nearby = ui.card(8)
            if (discovering) nearby.addView(
                ui.small("Scanning… keep the printer on and close by.")
                    .apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(4)) },
            )
            // Uppercased so paired devices are dropped from the nearby list whatever case either
            // source uses.
            val pairedAddrs = paired.map { it.id.uppercase() }.toSet()
            // sortedBy is stable, so the discovery order kept by the LinkedHashMap survives within
            // each group. For example, found order phone then IMAGING device becomes IMAGING
            // device then phone.
            val nearbyList = found.values
                .filter { it.address.uppercase() !in pairedAddrs }
                // Printers float to the top.
                .sortedBy { if (it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING) 0 else 1 }
            for (d in nearbyList) {
                // Only DEVICE_TYPE_LE is flagged as unsupported. Dual-mode and classic devices get
                // the normal pairing action.
                val isBle = d.type == BluetoothDevice.DEVICE_TYPE_LE
                // A BLE-only device is not supported, so it gets a flag instead of a pairing pill.
                val action = when {
                    isBle -> null
                    // A device already bonding shows a status label instead of a second Pair pill.
                    d.bondState == BluetoothDevice.BOND_BONDING -> ui.small("Pairing…")
                    else -> ui.pill("Pair") {
                        // Discovery is stopped before bonding, and pairing is recorded before
                        // createBond so the bond broadcast can be matched to this device.
                        stopDiscovery()
                        pairing = d.address
                        if (!d.createBond()) toast("Could not start pairing")
                        renderTab()
                    }
                }
                val sub = if (isBle) {
                    "Bluetooth LE only – not supported. Use a classic Bluetooth, Wi-Fi or USB printer."
                } else {
                    d.address
                }
                nearby.addView(
                    ui.listRow(R.drawable.ic_bluetooth, deviceName(d), sub, action, if (isBle) WARN_BG else NEARBY_BG)
                        .apply { setPadding(ui.dp(8), ui.dp(6), ui.dp(4), ui.dp(6)) },
                )
            }
            // Shown only after discovery ends with no ACTION_FOUND results at all.
            if (!discovering && found.isEmpty()) nearby.addView(
                ui.body("No Bluetooth printers found nearby. Check the printer is on and not connected to another phone.")
                    .apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) },
            )
            content.addView(nearby)
            // The rescan button is withheld while discovery runs, so a second startDiscovery
            // cannot start mid-scan.
            if (!discovering) content.addView(ui.withIcon(ui.outline("Scan again") { startDiscovery() }, R.drawable.ic_refresh))
        } else {
            content.addView(ui.withIcon(ui.outline("Scan for printers") { startDiscovery() }, R.drawable.ic_refresh))
            content.addView(
                ui.small("Turn the printer on. If it asks for a PIN, try 0000 or 1234.")
                    .apply { setPadding(ui.dp(4), ui.dp(4), ui.dp(4), 0) },
            )
        }
    }

    /**
     * Handles found devices, the end of discovery and bond changes. It redraws only when the
     * Bluetooth tab is showing, so updates on other tabs only change fields.
     */
    private val btReceiver =
        object : BroadcastReceiver() {
            @SuppressLint("MissingPermission")
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val dev = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
                        // Keyed by address, so repeated ACTION_FOUND broadcasts for one device
                        // replace its entry rather than duplicating the row.
                        found[dev.address] = dev
                        if (tab == 0) renderTab()
                    }

                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        discovering = false
                        if (tab == 0) renderTab()
                    }

                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val dev = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
                        // A missing extra defaults to BOND_NONE, which never triggers a save.
                        val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                        // A successful bond for the device paired here is saved straight away.
                        // addBluetooth then finishes this screen, so no redraw is needed.
                        if (state == BluetoothDevice.BOND_BONDED && dev.address == pairing) {
                            // Paired — now save it as a printer.
                            addBluetooth(dev.address, deviceName(dev))
                        } else if (tab == 0) {
                            // Other bond changes, such as BONDING or a failed bond, redraw the
                            // rows so the Pairing label or Pair pill is current.
                            renderTab()
                        }
                    }
                }
            }
        }

    @SuppressLint("MissingPermission")
    private fun deviceName(d: BluetoothDevice): String =
        try {
            // A null or blank name falls back to a label carrying the address. For example, a
            // nameless device shows as "Unknown device (" + its address + ")".
            d.name?.takeIf { it.isNotBlank() } ?: "Unknown device (${d.address})"
        } catch (_: SecurityException) {
            // If reading the name throws SecurityException, the row shows just the address.
            d.address
        }

    /**
     * Before Android 12 discovery is gated on fine location. From Android 12 on it uses the app's
     * Bluetooth permission set.
     */
    @SuppressLint("MissingPermission")
    private fun startDiscovery() {
        // Discovery needs the scan permission and, pre-12, location.
        val scopes = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION) else PermissionGate.BLUETOOTH
        permissions.request(scopes, "Android needs this to scan for Bluetooth printers nearby.") { granted ->
            if (!granted) {
                toast("Scanning needs that permission")
                return@request
            }
            val adapter = getSystemService(BluetoothManager::class.java)?.adapter ?: return@request
            // Registers once for all three actions. Later scans reuse the same registration.
            if (!receiverRegistered) {
                val filter =
                    IntentFilter().apply {
                        addAction(BluetoothDevice.ACTION_FOUND)
                        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                        addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    }
                // Exported so the system Bluetooth broadcasts can reach the receiver.
                ContextCompat.registerReceiver(this, btReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
                receiverRegistered = true
            }
            // Cleared before each scan, so devices no longer in range drop out of the list.
            found.clear()
            scannedBluetooth = true
            // startDiscovery returning false or throwing SecurityException both leave discovering
            // false and produce the toast below.
            discovering = try {
                adapter.startDiscovery()
            } catch (_: SecurityException) { false }
            if (!discovering) toast("Could not start scanning")
            renderTab()
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopDiscovery() {
        // The early return makes repeated calls, from Pair taps and onDestroy, do nothing once
        // discovery is off.
        if (!discovering) return
        discovering = false
        try {
            getSystemService(BluetoothManager::class.java)?.adapter?.cancelDiscovery()
        } catch (_: Exception) {
        }
    }

    /**
     * Addresses are saved uppercased, matching the case-insensitive "Added" checks.
     */
    private fun addBluetooth(
        address: String,
        name: String,
    ) {
        val store = PrinterStore(this)
        val p =
            store.add(
                name = name,
                type = "bluetooth",
                address = address.uppercase(),
            )
        // openDetail also finishes this activity, so the user lands on the new printer.
        openDetail(p)
    }

    // ── Network ─────────────────────────────────────────────────────────────────

    private fun networkTab() {
        // No local IPv4 address means no Wi-Fi or Ethernet link, so scanning is not offered.
        val myIp = NetworkScanner.localIpv4(this)?.hostAddress

        content.addView(ui.section("On this network"))
        val scanCard = ui.card(8)
        if (myIp == null) {
            scanCard.addView(ui.body("This phone isn't on Wi-Fi or Ethernet. Connect to the outlet Wi-Fi first.").apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) })
        }
        val r = networkResults
        if (scanningNetwork) {
            scanCard.addView(ui.small("Scanning $myIp/24 for printers on port 9100…").apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) })
        } else if (r != null && r.isEmpty()) {
            scanCard.addView(ui.body("No printers answered on port 9100.").apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) })
        } else if (r != null) {
            for (host in r) {
                // A host counts as added only with an exact address match on port 9100. Saving the
                // same host on another port leaves the Add pill here.
                val already = PrinterStore(this).all().any { it.type == "network" && it.address == host && it.port == 9100 }
                scanCard.addView(
                    ui.listRow(
                        R.drawable.ic_wifi,
                        host,
                        "Port 9100",
                        if (already) ui.badge("Added", ADDED_BG, ADDED_FG) else ui.pill("Add") { addNetwork(host, 9100) },
                    ).apply { setPadding(ui.dp(8), ui.dp(6), ui.dp(4), ui.dp(6)) },
                )
            }
        }
        // The card is dropped when it would be empty, e.g. on Wi-Fi before any scan has run.
        if (scanCard.childCount > 0) content.addView(scanCard)
        if (myIp != null && !scanningNetwork) {
            content.addView(
                ui.withIcon(
                    ui.outline(if (r == null) "Scan this network" else "Scan again") { scanNetwork() },
                    R.drawable.ic_refresh,
                ),
            )
        }

        content.addView(ui.section("Enter address"))
        val card = ui.card()
        val ip = ui.input("Printer IP, e.g. 192.168.1.50", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val port = ui.input("Port", "9100", InputType.TYPE_CLASS_NUMBER)
        card.addView(ip)
        card.addView(port)
        card.addView(ui.primary("Add printer") {
            val host = ip.text.toString().trim()
            // A blank or non-numeric port falls back to 9100. For example, "abc" becomes 9100,
            // while "70000" parses and is rejected by the range check.
            val p = port.text.toString().trim().toIntOrNull() ?: 9100
            if (!host.matches(Regex("^[A-Za-z0-9.\\-]+$")) || p !in 1..65535) {
                toast("Enter the printer's IP address (and port)")
                return@primary
            }
            addNetwork(host, p)
        })
        content.addView(card)
    }

    private fun scanNetwork() {
        permissions.request(
            PermissionGate.LOCAL_NETWORK,
            PermissionGate.LOCAL_NETWORK_REASON,
        ) {
            // The flag is set and drawn before the worker starts, so the progress note shows while
            // NetworkScanner.scan blocks.
            scanningNetwork = true; renderTab()
            worker.execute {
                val r = NetworkScanner.scan(this)
                // Results are applied on the UI thread, because renderTab touches views.
                runOnUiThread {
                    scanningNetwork = false; networkResults = r; renderTab()
                }
            }
        }
    }

    private fun addNetwork(
        host: String,
        port: Int,
    ) {
        // Saved before the local-network permission request, so the printer is stored even if the
        // detail screen never opens.
        val p =
            PrinterStore(this).add(
                name = "Printer $host",
                type = "network",
                address = host,
                port = port,
            )
        permissions.request(
            PermissionGate.LOCAL_NETWORK,
            PermissionGate.LOCAL_NETWORK_REASON,
        ) { openDetail(p) }
    }

    // ── USB ─────────────────────────────────────────────────────────────────────

    private fun usbTab() {
        // Lists USB printers currently attached. There is no attach listener, so the Refresh
        // button re-renders to pick up new ones.
        val attached = PrinterDirectory.usbPrinters(this)
        content.addView(ui.section("Connected"))
        val card = ui.card(8)
        if (attached.isEmpty()) card.addView(
            ui.body("No USB printer found. Connect it with a USB OTG cable and turn it on.").apply { setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8)) },
        )
        val mine = PrinterStore(this).all()
        for (p in attached) {
            // Compared ignoring case against saved USB entries, whose address holds the same key.
            val already = mine.any { it.type == "usb" && it.address.equals(p.id, ignoreCase = true) }
            card.addView(
                ui.listRow(
                    R.drawable.ic_usb,
                    p.name,
                    "USB ${p.id}",
                    if (already) ui.badge("Added", ADDED_BG, ADDED_FG) else ui.pill("Add") { addUsb(p.id, p.name) },
                ).apply { setPadding(ui.dp(8), ui.dp(6), ui.dp(4), ui.dp(6)) },
            )
        }
        content.addView(card)
        content.addView(ui.withIcon(ui.outline("Refresh") { renderTab() }, R.drawable.ic_refresh))
    }

    private fun addUsb(
        key: String,
        name: String,
    ) {
        // The printer is saved first, and openDetail runs without waiting for the background
        // permission lookup to finish.
        val p = PrinterStore(this).add(name = name, type = "usb", address = key)
        // Ask for USB permission now if it isn't granted yet.
        worker.execute {
            val usb = getSystemService(UsbManager::class.java)
            val dev = Transports.findUsb(this, key)
            // Permission is requested only when the device is present and not yet granted, so an
            // already-permitted or unplugged printer asks nothing.
            if (usb != null && dev != null && !usb.hasPermission(dev)) Transports.requestUsbPermission(this, usb, dev)
        }
        openDetail(p)
    }

    // ── Common ──────────────────────────────────────────────────────────────────

    private fun infoCard(text: String): LinearLayout {
        val c = ui.card()
        c.addView(ui.body(text))
        return c
    }

    private fun openDetail(p: SavedPrinter) {
        // EXTRA_NEW marks the printer as just added, and finish removes this screen from the back
        // stack.
        startActivity(Intent(this, PrinterDetailActivity::class.java).putExtra(PrinterDetailActivity.EXTRA_ID, p.id).putExtra(PrinterDetailActivity.EXTRA_NEW, true))
        finish()
    }

    companion object {
        const val EXTRA_TAB = "tab" // 0=Bluetooth 1=Wi-Fi 2=USB

        // "Added" badge colours.
        private const val ADDED_BG = 0xFFE3F3E7.toInt()
        private const val ADDED_FG = 0xFF1E8E3E.toInt()

        // Row backgrounds for nearby Bluetooth devices.
        private const val WARN_BG = 0xFFEDEAE3.toInt()
        private const val NEARBY_BG = 0xFFFFF1CC.toInt()
    }
}
