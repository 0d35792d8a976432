package network.handsoff.phone.core

/** A failure reason, with its raw name. */
enum class Failure(val raw: String) {
    /**
     * Raw names are the stored form; renaming one breaks reading saved failures.
     */
    InviteNotFound("inviteNotFound"),
    SignInNotFound("signInNotFound"),
    NotReached("notReached"),
    InviteNotMade("inviteNotMade"),
    UploadRefused("uploadRefused"),
    CallWaiting("callWaiting"),
}
