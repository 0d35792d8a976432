package network.handsoff.phone.calls

/** The field readers of JsonFields.kt, called on the map itself. */
fun Map<*, *>.str(key: String): String? = str(this, key)

fun Map<*, *>.bool(key: String): Boolean? = bool(this, key)

fun Map<*, *>.long(key: String): Long? = long(this, key)

fun Map<*, *>.double(key: String): Double? = double_(this, key)

fun Map<*, *>.map(key: String): Map<String, Any?>? = map(this, key)
