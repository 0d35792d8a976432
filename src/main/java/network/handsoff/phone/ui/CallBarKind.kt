/*
 * The two corner-bar states CallBarMemory.read returns; it returns null for no bar.
 */
package network.handsoff.phone.ui

enum class CallBarKind { LIVE, ENDED }
