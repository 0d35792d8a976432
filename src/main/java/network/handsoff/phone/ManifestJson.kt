/*
 * Writes indented JSON through MiniJson with null-valued keys dropped. The Null object is the way
 * to keep such a key.
 */
package network.handsoff.phone

/**
 * Indented JSON for the files a call folder keeps. Keys stay in the map's own order (a
 * LinkedHashMap's insertion order); a key whose value is null is left out, so a key that must be
 * present as null carries [Null].
 */
object ManifestJson {
    /** Written as a JSON null where a plain null would drop the key. */
    object Null

    /**
     * Indents by two spaces per level, and drops nulls.
     */
    fun pretty(tree: Any?): String =
        StringBuilder().also { MiniJson.write(it, tree, "  ", 0, true) }.toString()
}
