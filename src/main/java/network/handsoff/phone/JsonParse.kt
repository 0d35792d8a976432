/*
 * Parses JSON text into Kotlin values with one recursive-descent Reader. The reader walks an index
 * over the string: value dispatches on the first character to the object, list, string, word or
 * number readers, and each of them advances the index past what it read. Any deviation throws
 * IllegalArgumentException carrying the index. parse then demands that only whitespace follows the
 * value.
 */
package network.handsoff.phone

/**
 * The one JSON reader behind every facade. Objects keep their key order and their null-valued
 * keys; whole numbers come back as Long, fractions and exponents as Double.
 */
object JsonParse {
    /**
     * The JSON number grammar: no leading plus, no leading zeros such as 01, and at least one
     * digit after a point or an exponent sign.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    /** @throws IllegalArgumentException when [text] is not one JSON value. */
    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.space()
        // Text after the value, such as "1 2", is refused even though a value was read.
        require(r.i == text.length) { "trailing text at ${r.i}" }
        return v
    }

    private class Reader(val s: String) {
        var i = 0

        fun space() { while (i < s.length && s[i] in " \t\r\n") i++ }

        fun fail(what: String): Nothing = throw IllegalArgumentException("$what at $i")

        fun value(): Any? {
            space()
            if (i >= s.length) fail("end of text")
            // Any character that starts no other value goes to number, which refuses it. A stray
            // "x" fails there as a bad number.
            return when (s[i]) {
                '{' -> obj()
                '[' -> list()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun word(w: String, v: Any?): Any? {
            // A partial word such as "tru" fails here.
            if (!s.startsWith(w, i)) fail("unexpected character")
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            space()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                space()
                if (i >= s.length || s[i] != '"') fail("expected a key")
                val k = string()
                space()
                if (i >= s.length || s[i] != ':') fail("expected ':'")
                i++
                m[k] = value()
                space()
                // getOrNull returns null at the end of the text, so an object with no closing
                // brace fails instead of overrunning.
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    '}' -> return m
                    else -> fail("expected ',' or '}'")
                }
            }
        }

        fun list(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            space()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                space()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    ']' -> return l
                    else -> fail("expected ',' or ']'")
                }
            }
        }

        fun string(): String {
            val b = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c == '\\' -> {
                        when (s.getOrNull(i++)) {
                            '"' -> b.append('"'); '\\' -> b.append('\\'); '/' -> b.append('/')
                            'b' -> b.append('\b'); 'f' -> b.append('\u000c'); 'n' -> b.append('\n')
                            'r' -> b.append('\r'); 't' -> b.append('\t')
                            'u' -> {
                                // Exactly four hex digits are needed. A surrogate pair arrives as
                                // two escapes and is appended as two chars.
                                val hex = if (i + 4 <= s.length) s.substring(i, i + 4).toIntOrNull(16) else null
                                b.append((hex ?: fail("bad \\u escape")).toChar())
                                i += 4
                            }
                            else -> fail("bad escape")
                        }
                    }
                    // A raw control character inside a string is refused. Only escaped forms are
                    // accepted.
                    c < ' ' -> fail("control character in string")
                    else -> b.append(c)
                }
            }
        }

        fun number(): Any {
            val start = i
            // Scans greedily over number characters, then checks the whole run against the regex,
            // so "1.2.3" or "1-2" fails.
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            val t = s.substring(start, i)
            if (!NUMBER.matches(t)) fail("bad number")
            // An integer too large for Long falls through to Double. For example,
            // 12345678901234567890 becomes 1.2345678901234567E19.
            if (t.none { it in ".eE" }) t.toLongOrNull()?.let { return it }
            return t.toDouble()
        }
    }
}
