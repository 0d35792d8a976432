package network.handsoff.phone

/**
 * Never journal what must never travel: secrets, phone numbers and
 * device identifiers are replaced with [MARK], while the key or prefix
 * in front of them stays readable.
 */
object TraceScrub {
    const val MARK = "[redacted]"

    // Each pattern keeps group 1 and replaces group 2. In order: bearer
    // tokens, JWTs, secret-named key=value pairs, token-named keys,
    // '+' phone numbers (8–15 digits, optionally after tel:), IMEIs, and
    // serial numbers.
    private val patterns = listOf(
        Regex("""((?i)Bearer\s+)([^\s"\\]+)"""),
        Regex("""()(eyJ[A-Za-z0-9_-]{4,}\.[A-Za-z0-9_-]{4,}(?:\.[A-Za-z0-9_-]*)?)"""),
        Regex("""((?i)\b(?:token|code|invite|key|secret|password|auth)=)([^&\s"\\]+)"""),
        // Keys carrying "token" inside their name (ADMISSION_TOKEN,
        // API_TOKEN…); the value needs 8+ characters, so short flags
        // (TOKEN=none) stay readable.
        Regex("""((?i)(?<![\w-])[\w.-]*token["']?\s*[=:]\s*["']?)([A-Za-z0-9._~+/-]{8,}=*)"""),
        // '+' numbers with 8–15 digits, with or without a tel: prefix,
        // not glued to other word characters or digits.
        Regex("""((?<![\w+])(?:tel:)?)(\+\d{8,15})(?!\d)"""),
        Regex("""((?i)\bimei\b["']?\s*[=:]\s*["']?)(\d{14,16})"""),
        // getprop output ("[ro.serialno]: [X]") and serial/serialno keys,
        // with or without the ro. or ro.boot. prefix.
        Regex("""((?i)(?:\[ro\.(?:boot\.)?serialno]:\s*\[)|(?:\b(?:ro\.(?:boot\.)?)?serial(?:no)?\b["']?\s*[=:]\s*["']?))([A-Za-z0-9]{6,20})"""),
    )

    /**
     * Patterns run in list order over the output of the previous one, so a later pattern sees MARK
     * where an earlier one replaced text.
     */
    fun clean(line: String): String =
        patterns.fold(line) { s, re -> re.replace(s) { it.groupValues[1] + MARK } }

    /** Only the event and shown rows carry agent-written text; every
     *  other row holds structural data the writer produced itself. */
    fun carriesText(line: String): Boolean =
        line.startsWith("""{"k":"event"""") || line.startsWith("""{"k":"shown"""")

    /**
     * Rows that are not event or shown rows pass through unchanged, so structural data is never
     * rewritten.
     */
    fun row(line: String): String =
        if (carriesText(line)) clean(line) else line
}
