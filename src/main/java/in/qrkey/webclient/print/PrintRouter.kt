package `in`.qrkey.webclient.print

/**
 * Decides which of this phone's printers prints a job, and how.
 *
 * The job gives a printer_type (how to reach the printer) and a host (an IP address or
 * a device name). A `network` type goes straight to the host over the network; the
 * other supported types resolve a saved printer by name, then a paired device by name.
 */
object PrintRouter {
    /**
     * @param printerType  how the job wants the printer reached; when empty, an IPv4 host
     *                     is treated as `network` and any other host as `default`
     * @param host         the IP host or device name the job names
     * @param pairedAddressByName resolves a printer *name* to a paired device address,
     *                     or null when none is paired under that name
     */
    fun route(
        printerType: String,
        host: String,
        port: Int,
        printers: List<SavedPrinter>,
        pairedAddressByName: (String) -> String? = { null },
    ): Route {
        val kind = printerType.trim().lowercase().ifEmpty {
            if (host.trim().matches(IPV4)) "network" else "default"
        }
        val address = host.trim()

        when (kind) {
            "network" -> return if (address.isEmpty()) Route.Fail("The print job has no printer address")
                                else Route.Network(address, port)
            "other" -> return Route.Fail("This printer type is not supported on Android")
            "usb", "direct", "serial" -> { /* connection method: resolve by name below */ }
            "default" -> { /* no connection method — still resolve by name to find our printer */ }
            else -> return Route.Fail("Unknown printer type '$printerType'")
        }

        // Resolve the target by NAME. Priority: a saved printer whose `printsFor` lists this
        // name exactly → a saved printer whose `printsFor` lists it ignoring case → a saved
        // printer whose display name equals it ignoring case → the default printer.
        val target = address
        // Exact alias matches are checked before case-insensitive ones, so an exact alias wins. An
        // empty target skips the later name passes and falls through to the default printer.
        val byAlias = printers.firstOrNull { p -> p.printsFor.any { it == target } }
            ?: printers.firstOrNull { p -> target.isNotEmpty() && p.printsFor.any { it.equals(target, ignoreCase = true) } }
            ?: printers.firstOrNull { p -> target.isNotEmpty() && p.name.equals(target, ignoreCase = true) }
            ?: printers.firstOrNull { it.isDefault }
        // Any default printer catches every unmatched job, so the paired-device lookup only runs
        // when no saved printer is default.
        if (byAlias != null) return Route.Saved(byAlias)

        // Nothing of ours names the job, but the device name pairs in Android → print by name.
        if (target.isNotEmpty() && pairedAddressByName(target) != null) {
            // The lookup runs twice, so it must return the same non-null address on the second
            // call.
            return Route.PairedBluetooth(pairedAddressByName(target)!!, target)
        }

        // An empty target reaching here means no saved printer is marked default.
        val which = if (target.isEmpty()) "No default printer on this phone. Add one in QRkey → Printers."
                    else "No printer on this phone prints for '$target'. Add one in QRkey → Printers, or set a default printer."
        return Route.Fail(which)
    }

    /** Loose IPv4 check so a bare IP host classifies as `network` when printer_type omits it. */
    private val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
}
