/*
 * Suspending no-argument check that always answers true, with no side effects.
 */
package network.handsoff.phone.calls

internal class AlwaysTrue : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean = true
}
