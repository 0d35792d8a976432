package network.handsoff.phone.calls

/** Orders far-consent entries by their key. */
class FarConsentKeyComparator<T> : Comparator<Map.Entry<String, Boolean>> {
    override fun compare(a: Map.Entry<String, Boolean>, b: Map.Entry<String, Boolean>): Int {
        // Compares keys only, so entries with the same key compare as equal whatever their values.
        return compareValues(a.key, b.key)
    }
}
