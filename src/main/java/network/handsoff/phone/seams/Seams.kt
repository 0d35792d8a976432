/*
 * Shared limits: a one-second probe lead and a sixty-second retention stall.
 */
package network.handsoff.phone.seams

const val PROBE_LEAD_MS: Long = 1_000L

const val RETENTION_STALL_SECONDS: Int = 60
