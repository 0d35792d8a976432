/*
 * Suspending consumer of a call id that does nothing with it.
 */
package network.handsoff.phone.calls

internal class IgnoreId : suspend (String) -> Unit {
    override suspend operator fun invoke(id: String) {}
}
