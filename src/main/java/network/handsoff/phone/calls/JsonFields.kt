package network.handsoff.phone.calls

import network.handsoff.phone.record.Json

/** Field readers over a parsed object: a missing key or a value of another type reads as null. */
fun str(m: Map<*, *>, key: String): String? = m[key] as? String

fun bool(m: Map<*, *>, key: String): Boolean? = m[key] as? Boolean

/** A whole number; a fraction reads as null. */
fun long(m: Map<*, *>, key: String): Long? = Json.asLong(m[key])

/** Any number, cut to a whole one. */
fun long_(m: Map<*, *>, key: String): Long? = (m[key] as? Number)?.toLong()

fun double_(m: Map<*, *>, key: String): Double? = Json.asDouble(m[key])

fun map(m: Map<*, *>, key: String): Map<String, Any?>? = Json.asObject(m[key])
