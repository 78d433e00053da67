package `in`.qrkey.webclient.print

/**
 * A single destination a job can be printed to: a Bluetooth, network or USB printer,
 * with a unique key and a label to show.
 */
sealed class PrintTarget(val key: String, val label: String) {

    /**
     * The address is uppercased only in the key, so case variants of one device share a key.
     */
    class Bluetooth(val address: String, name: String) :
        PrintTarget("bt:${address.uppercase()}", name)

    /**
     * The host is used verbatim in the key, so differently written hosts get different keys.
     */
    class Network(val host: String, val port: Int, name: String? = null) :
        PrintTarget("net:$host:$port", name ?: "$host:$port")

    class Usb(val usbKey: String, name: String) : PrintTarget("usb:$usbKey", name)

    /**
     * Any type other than network or usb becomes Bluetooth.
     */
    companion object {
        /** Build a target for a saved printer, by its connection type. */
        fun of(p: SavedPrinter): PrintTarget = when (p.type) {
            "network" -> Network(p.address, p.port, p.name)
            "usb" -> Usb(p.address, p.name)
            else -> Bluetooth(p.address, p.name)
        }
    }
}
