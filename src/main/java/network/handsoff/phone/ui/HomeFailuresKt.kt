@file:JvmName("HomeFailuresKt")

package network.handsoff.phone.ui

/**
 * Home shows the ring and invite cards only while no disk failure is pending.
 */
fun homeShowsRingAndInviteCards(diskFailure: OutsideAsk?): Boolean = diskFailure == null
