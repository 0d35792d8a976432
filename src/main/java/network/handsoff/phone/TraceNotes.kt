package network.handsoff.phone

/**
 * Turn the raw `note` CLI text into a named trace event.
 */
object TraceNotes {
    private val NAME = Regex("[A-Za-z][A-Za-z0-9._:-]{0,59}")
    private val PAIR = Regex("""([A-Za-z][\w.-]{0,39})=(.{0,120})""")
    private const val TEXT_MAX = 200

    /** name + detail from what `note` take; a first word that is not a
     *  valid name leaves the event named "note". Secrets are scrubbed
     *  here. Unpaired tokens collect into `text`, capped. */
    fun split(what: String): Pair<String, Map<String, String>> {
        // Scrubbing runs before splitting, so a secret becomes a [redacted] token and never
        // reaches a name or detail value.
        val words = TraceScrub.clean(what.trim()).split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return "note" to emptyMap()
        val name = if (NAME.matches(words.first())) words.first() else "note"
        val detail = linkedMapOf<String, String>()
        val loose = ArrayList<String>()
        // When the first word is not a valid name it is kept as data, not dropped; e.g. "9x a=1"
        // gives name "note", detail {a=1, text=9x}.
        for (w in (if (name == words.first()) words.drop(1) else words)) {
            val m = PAIR.matchEntire(w)
            // The first value for a key wins; a repeated key such as the second "a=2" in "a=1 a=2"
            // goes to text instead.
            if (m != null && m.groupValues[1] !in detail) {
                detail[m.groupValues[1]] = m.groupValues[2]
            } else {
                loose.add(w)
            }
        }
        // Loose words are joined with single spaces before the 200-character cap, so the original
        // spacing is not kept.
        if (loose.isNotEmpty()) detail["text"] = loose.joinToString(" ").take(TEXT_MAX)
        return name to detail
    }
}
