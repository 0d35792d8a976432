/*
 * Lets a lambda act as DeviceCredentials: snapshot calls readOnce again on each call and keeps
 * nothing between calls.
 */
package network.handsoff.phone.record

import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials

/**
 * [DeviceCredentials] whose [snapshot] is whatever [readOnce]
 * returns.
 */
fun interface OneReadCredentials : DeviceCredentials {
    /**
     * The single abstract method, so a lambda supplies it.
     */
    fun readOnce(): CredentialSnapshot

    override fun snapshot(): CredentialSnapshot = readOnce()
}
