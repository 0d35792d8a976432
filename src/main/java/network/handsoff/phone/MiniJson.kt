/*
 * Writes JSON for both compact and indented output through one recursive write, and reads single
 * top-level fields through Json.obj. Maps keep their entry order, lists and arrays are written in
 * order, and any other type is written as its quoted toString. encode keeps nulls, while
 * ManifestJson's indented form drops null-valued keys.
 */
package network.handsoff.phone

import network.handsoff.phone.record.Json

/** Compact JSON: [encode] writes one line; the field readers pick one top-level field. */
object MiniJson {
    /**
     * Compact output: no indent, and null-valued keys are kept as null.
     */
    fun encode(value: Any?): String = StringBuilder().also { write(it, value, null, 0, false) }.toString()

    /** The object's [key] as text; null when absent, not text, or [json] is not an object. */
    fun stringField(json: String, key: String): String? = field(json, key) as? String

    fun longField(json: String, key: String): Long? = (field(json, key) as? Number)?.toLong()

    fun doubleField(json: String, key: String): Double? = (field(json, key) as? Number)?.toDouble()

    /**
     * Text that is not an object gives null, the same as a missing key.
     */
    private fun field(json: String, key: String): Any? = Json.obj(json)?.get(key)

    /**
     * Writes [v] into [b]. With [indent] set, objects and lists span lines; with [dropNulls],
     * null-valued keys are left out and only [ManifestJson.Null] writes a null.
     */
    internal fun write(b: StringBuilder, v: Any?, indent: String?, depth: Int, dropNulls: Boolean) {
        // Line breaks and indentation appear only when an indent is given.
        fun newline(d: Int) { if (indent != null) { b.append('\n'); repeat(d) { b.append(indent) } } }
        when (v) {
            null, ManifestJson.Null -> b.append("null")
            is JsonRaw -> b.append(v.json)
            is String -> quote(b, v)
            is Boolean -> b.append(v)
            is Double -> if (v.isFinite()) b.append(v) else b.append("null")
            is Float -> if (v.isFinite()) b.append(v) else b.append("null")
            is Number -> b.append(v)
            is Map<*, *> -> {
                // With dropNulls, a map whose values are all null is written as {}. List items are
                // never dropped, so a null in a list is still written as null.
                val entries = v.entries.filter { !dropNulls || it.value != null }
                if (entries.isEmpty()) { b.append("{}"); return }
                b.append('{')
                entries.forEachIndexed { n, e ->
                    if (n > 0) b.append(',')
                    // Indented, a map with the single entry a=1 at depth 0 becomes a brace, a new
                    // line, two spaces, "a": 1, a new line and the closing brace.
                    newline(depth + 1)
                    quote(b, e.key.toString())
                    b.append(if (indent != null) ": " else ":")
                    write(b, e.value, indent, depth + 1, dropNulls)
                }
                newline(depth)
                b.append('}')
            }
            is Iterable<*>, is Array<*> -> {
                // Arrays are written the same way as lists.
                val items = if (v is Array<*>) v.asList() else (v as Iterable<*>).toList()
                if (items.isEmpty()) { b.append("[]"); return }
                b.append('[')
                items.forEachIndexed { n, item ->
                    if (n > 0) b.append(',')
                    newline(depth + 1)
                    write(b, item, indent, depth + 1, dropNulls)
                }
                newline(depth)
                b.append(']')
            }
            else -> quote(b, v.toString())
        }
    }

    private fun quote(b: StringBuilder, s: String) {
        b.append('"')
        for (c in s) when (c) {
            '"' -> b.append("\\\"")
            '\\' -> b.append("\\\\")
            '\n' -> b.append("\\n")
            '\r' -> b.append("\\r")
            '\t' -> b.append("\\t")
            else -> if (c < ' ') b.append(String.format("\\u%04x", c.code)) else b.append(c)
        }
        b.append('"')
    }
}
