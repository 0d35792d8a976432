/*
 * Single-method sink for support reports keyed by call id, kind and detail.
 */
package network.handsoff.phone.seams

fun interface SupportPort {
    fun report(callId: String, kind: String, detail: String)
}
