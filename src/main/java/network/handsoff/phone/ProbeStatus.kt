package network.handsoff.phone

/** Counts of queued and written entries, and whether writing failed. */
class ProbeStatus(val queued: Int, val written: Int, val failed: Boolean)
