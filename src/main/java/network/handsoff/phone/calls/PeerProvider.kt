/*
 * Suspending supplier that always returns the Person given at construction.
 */
package network.handsoff.phone.calls

internal class PeerProvider(
    private val peer: Person,
) : suspend () -> Person {
    override suspend operator fun invoke(): Person = peer
}
