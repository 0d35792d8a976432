package network.handsoff.phone.calls

/** Who the call screen shows on the far end. */
data class HandsOffContact(val id: String, val name: String)
