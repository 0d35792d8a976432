/*
 * Orders pending consents by peer id, casting both compared values to ConsentStore.PendingConsent.
 */
package network.handsoff.phone.calls

internal class ConsentStorePendingConsentComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = run {
        // compareValues sorts null ids first, then by the ids' natural order.
        compareValues(
            (a as ConsentStore.PendingConsent).peerId,
            (b as ConsentStore.PendingConsent).peerId
        )
    }
}
