package network.handsoff.phone.calls

/**
 * Per-account consent stores. The account bound as legacy on first use keeps the unsuffixed
 * "hon_<domain>" store; every other account gets a store whose name carries its hex-encoded id.
 */
class ConsentAccounts(
    marker: KeyValueStore,
    legacyAccount: String?,
    // opens the store with the given name
    private val open: (String) -> KeyValueStore
) {
    /**
     * Keyed by domain and account, so the same account in two domains opens two stores.
     */
    private val stores = mutableMapOf<String, KeyValueStore>() // built once per domain+account
    private val legacy: String? = run {
        // The legacy account is recorded once; an empty record means there is none.
        if (marker.get("consent.legacy.bound") == null) {
            // An absent legacy account is written as the empty string, since a stored null can't
            // be told from "never bound".
            check(marker.put("consent.legacy.account", legacyAccount ?: ""))
            // The bound flag is written after the account, so a failure between the two leaves the
            // flag unset and binding runs again next time.
            check(marker.put("consent.legacy.bound", "1"))
        }
        marker.get("consent.legacy.account")?.takeIf { it.isNotEmpty() }
    }

    /**
     * The store for one account in one domain, opened once and then reused.
     */
    @Synchronized
    fun values(account: String, domain: String = "consent"): KeyValueStore =
        stores.getOrPut("$domain:$account") {
            val name = if (account == legacy) "hon_$domain"
            else "hon_${domain}_${account.toByteArray().joinToString("") { "%02x".format(it) }}"
            open(name)
        }

    /**
     * Retries pending work on every store opened so far; true only if every store succeeded.
     */
    @Synchronized
    fun retryPending(): Boolean {
        // map runs every retry before all is checked, so one failed store doesn't stop the rest
        // from retrying.
        val verdicts = stores.values.map { it.retryPending() } // attempt every store before judging any
        return verdicts.all { it }
    }
}
