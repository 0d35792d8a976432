/*
 * Declares the suspend operations for reporting a call's progress, starting a call, fetching a
 * media ticket and reading a call's event after a given marker.
 */
package network.handsoff.phone.calls

/**
 * The API calls the service makes.
 */
interface CallApi {
    suspend fun ringing(callId: String)
    suspend fun answered(callId: String, readyGate: Boolean = true)
    suspend fun failed(callId: String, reason: String)
    suspend fun startCall(personId: String, readyGate: Boolean = true): CallTicket
    suspend fun ready(callId: String)
    suspend fun mediaTicket(callId: String): MediaTicket?
    suspend fun ended(callId: String, reason: String? = null)
    suspend fun events(callId: String, after: String): CallEvent
}
