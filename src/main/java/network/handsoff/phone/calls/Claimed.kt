package network.handsoff.phone.calls

/** The result of a successful claim. */
class Claimed(
    val deviceToken: String,
    /** who this phone is signed in as */
    val you: Person
)
