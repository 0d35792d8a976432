/*
 * Suspending predicate that accepts any string id, always returning true.
 */
package network.handsoff.phone.calls

internal class AcceptAll : suspend (String) -> Boolean {
    override suspend operator fun invoke(id: String): Boolean = true
}
