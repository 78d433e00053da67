package `in`.qrkey.webclient.order

/** One ordered line of an order. */
data class OrderItem(
    val name: String,
    val qty: String,
    val price: String?,
    val options: String?,
    // Per-item note, if any.
    val note: String?,
    // Diet tag of the item, if any.
    val diet: String?,
)
