package `in`.qrkey.webclient.print

/** Where a print job should go, or why it cannot be routed. */
sealed class Route {
    data class PairedBluetooth(val address: String, val name: String) : Route()
    /** A saved registry entry of any transport. */
    data class Saved(val printer: SavedPrinter) : Route()
    data class Network(val host: String, val port: Int) : Route()
    /**
     * The message says why the job cannot be routed.
     */
    data class Fail(val message: String) : Route()
}
