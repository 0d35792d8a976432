/*
 * Bundles a device token with your own record and the paired person's.
 */
package network.handsoff.phone.calls

data class Paired(val deviceToken: String, val you: Person, val pairedWith: Person)
