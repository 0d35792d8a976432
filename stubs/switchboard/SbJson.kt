// Stand-in for the app's own server (the switchboard), for runs and tests: its tiny JSON reader and writer.
package stubs.switchboard

import java.math.BigDecimal

/** Objects read as LinkedHashMap, arrays as List, integers as Long, fractions as Double. */
object SbJson {
    fun parse(text: String): Any? = Reader(text).run { val v = value(); ws(); if (i != s.length) fail(); v }

    /** The text as an object, or null when it is not one. */
    @Suppress("UNCHECKED_CAST")
    fun obj(text: String): Map<String, Any?>? =
        try { parse(text) as? Map<String, Any?> } catch (_: IllegalArgumentException) { null }

    fun write(v: Any?): String = StringBuilder().also { put(it, v) }.toString()

    private fun put(b: StringBuilder, v: Any?) {
        when (v) {
            null -> b.append("null")
            is String -> str(b, v)
            is Boolean -> b.append(v)
            // Plain decimals, never an exponent: 1.7e9 seconds goes out as 1700000000.0.
            is Double, is Float -> (v as Number).toDouble().let { b.append(if (it.isFinite()) BigDecimal.valueOf(it).toPlainString() else "null") }
            is Number -> b.append(v.toLong())
            is Map<*, *> -> {
                b.append('{')
                v.entries.forEachIndexed { n, (k, x) ->
                    if (n > 0) b.append(',')
                    str(b, k.toString())
                    b.append(':')
                    put(b, x)
                }
                b.append('}')
            }
            is Iterable<*> -> { b.append('['); v.forEachIndexed { n, x -> if (n > 0) b.append(','); put(b, x) }; b.append(']') }
            else -> str(b, v.toString())
        }
    }

    private fun str(b: StringBuilder, s: String) {
        b.append('"')
        for (c in s) when {
            c == '"' -> b.append("\\\"")
            c == '\\' -> b.append("\\\\")
            c == '\n' -> b.append("\\n")
            c < ' ' -> b.append("\\u%04x".format(c.code))
            else -> b.append(c)
        }
        b.append('"')
    }

    private class Reader(val s: String) {
        var i = 0
        fun fail(): Nothing = throw IllegalArgumentException("not JSON at $i")
        fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun eat(c: Char): Boolean { ws(); return if (i < s.length && s[i] == c) { i++; true } else false }
        fun word(w: String, v: Any?): Any? { if (!s.startsWith(w, i)) fail(); i += w.length; return v }

        fun value(): Any? {
            ws()
            if (i >= s.length) fail()
            return when (s[i]) {
                '{' -> { i++; val m = LinkedHashMap<String, Any?>()
                    if (!eat('}')) {
                        do {
                            ws()
                            if (s.getOrNull(i) != '"') fail()
                            val k = string()
                            if (!eat(':')) fail()
                            m[k] = value()
                        } while (eat(','))
                        if (!eat('}')) fail()
                    }
                    m }
                '[' -> { i++; val l = ArrayList<Any?>()
                    if (!eat(']')) { do l.add(value()) while (eat(',')); if (!eat(']')) fail() }; l }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun string(): String {
            i++
            val b = StringBuilder()
            while (true) {
                val c = s.getOrNull(i++) ?: fail()
                when (c) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s.getOrNull(i++) ?: fail()) {
                        'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                        'u' -> { b.append(s.substring(i, minOf(i + 4, s.length)).toIntOrNull(16)?.toChar() ?: fail()); i += 4 }
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }

        fun number(): Any {
            val start = i
            while (i < s.length && s[i] in "+-0123456789.eE") i++
            val t = s.substring(start, i)
            return t.toLongOrNull() ?: t.toDoubleOrNull()?.takeIf { t.isNotEmpty() && t.last().isDigit() } ?: fail()
        }
    }
}
