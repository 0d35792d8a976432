package network.handsoff.phone.calls

/** An accepted pairing: this user and the person they are paired with. */
data class Accepted(val you: Person, val pairedWith: Person)
