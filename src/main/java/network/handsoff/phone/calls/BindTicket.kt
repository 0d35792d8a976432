package network.handsoff.phone.calls

import network.handsoff.phone.seams.RecordingHandle

/** Binds the recording handle to the ticket's call and returns whether that succeeded. */
internal fun bindTicket(h: RecordingHandle, ticket: CallTicket): Boolean {
    // The result is whatever bindCall returns for the ticket's call id.
    return h.bindCall(ticket.callId)
}
