/*
 * Supplies a time reading as a Long count of nanoseconds on demand.
 */
package network.handsoff.phone.calls

fun interface ArrivalClock {
    fun nanos(): Long
}
