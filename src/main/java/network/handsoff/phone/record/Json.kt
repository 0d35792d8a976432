package network.handsoff.phone.record

import network.handsoff.phone.JsonParse

/** Tolerant JSON reads: bad text or a value of the wrong shape gives null, never an exception. */
object Json {
    fun parse(text: String?): Any? =
        try { text?.let(JsonParse::parse) } catch (_: IllegalArgumentException) { null }

    fun obj(text: String?): Map<String, Any?>? = asObject(parse(text))

    fun list(text: String?): List<Any?>? = asList(parse(text))

    @Suppress("UNCHECKED_CAST")
    fun asObject(v: Any?): Map<String, Any?>? = v as? Map<String, Any?>

    fun asList(v: Any?): List<Any?>? = v as? List<Any?>

    fun asDouble(v: Any?): Double? = (v as? Number)?.toDouble()

    /** Whole numbers only: a fraction is not a Long. */
    fun asLong(v: Any?): Long? = when (v) {
        is Long -> v
        is Int -> v.toLong()
        is Double -> v.takeIf { it % 1.0 == 0.0 && it >= Long.MIN_VALUE && it <= Long.MAX_VALUE }?.toLong()
        else -> null
    }

    fun asInt(v: Any?): Int? = asLong(v)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()
}
