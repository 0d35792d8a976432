/*
 * Sides of a call, each paired with a lowercase raw string.
 */
package network.handsoff.phone.core

enum class Side(val raw: String) {
    Speakers("speakers"),
    Listeners("listeners"),
    Unknown("unknown"),
}
