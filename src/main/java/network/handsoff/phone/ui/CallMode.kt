/*
 * Lists the three modes the call screen can be in.
 */
package network.handsoff.phone.ui

/** Call-screen modes. */
enum class CallMode {
    LIVE, WAITING_FOR_LIVE, PROBE
}
