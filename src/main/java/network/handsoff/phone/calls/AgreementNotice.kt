package network.handsoff.phone.calls

import java.security.MessageDigest

/** The notice shown when the recording agreement is still needed before calling. */
object AgreementNotice {
    /** Intent extra that opens the recording agreement. */
    const val EXTRA = "hon.openRecordingAgreement"

    /**
     * The wording shown in the agreement notice before a call can be placed.
     */
    const val BODY = "HON Phone needs this agreement before you can call."

    /**
     * One tag per call, derived from the call id rather than the number.
     *
     * The id is hashed (SHA-256, hex) so the tag does not carry the id itself.
     */
    fun tag(callId: String): String =
        "agreement-" + MessageDigest.getInstance("SHA-256")
            .digest(callId.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
