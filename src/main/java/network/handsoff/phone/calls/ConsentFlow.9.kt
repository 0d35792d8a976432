package network.handsoff.phone.calls

import network.handsoff.phone.seams.CallObservation
import network.handsoff.phone.seams.RecordingConsent

/**
 * Recording state is read through recordingOn on every localRead, so a change takes effect on the
 * next read.
 */
class ConsentFlow(
    private val store: ConsentStore,
    private val recordingOn: () -> Boolean,
) {
    /**
     * Builds a [Read] for [peer] from what the store holds on this device. The far side starts
     * out as [FarConsent.Unknown]; the call owner is resolved from [me] as a person.
     */
    fun localRead(
        peer: Person,
        me: Me,
    ): Read {
        // A missing record is allowed: the words version then falls back to 3 and both agreement
        // times stay null.
        val record = store.current(peer.id)
        val owner = store.callOwner(me.asPerson(), peer)
        // Proof is the agreement id of the newest history entry, and only while that entry has no
        // revocation time; an empty history or a revoked latest entry gives null.
        val proof = store.history(peer.id).lastOrNull()?.takeIf { it.revokedAtMs == null }?.agreementId
        val destination = store.destinationFor(me.asPerson(), peer)
        // The far side always starts as Unknown with no reply, so decisionRefreshed comes out
        // false here.
        return Read(
            consent = RecordingConsent(
                peerId = peer.id,
                peerName = peer.name,
                false,
                wordsVersion = record?.wordsVersion ?: 3,
                agreedAtMs = record?.serverAgreedAtMs,
                null,
                agreedByMeAtMs = record?.agreedAtMs,
                destination = destination,
            ),
            far = FarConsent.Unknown,
            reply = null,
            observation = CallObservation(0L, 0L, null, null, proof),
            // Agreed only while recording is on and both a call owner and a stored record exist.
            mineAgreed = recordingOn() && owner != null && record != null,
            destination = destination,
        )
    }

    /**
     * The defaults on mineAgreed and decisionRefreshed are computed from earlier parameters, so
     * those parameters must keep their order ahead of them.
     */
    data class Read(
        val consent: RecordingConsent,
        val far: FarConsent,
        val reply: ConsentReply?,
        /** What the call-detection seam observed about the call in progress, if anything. */
        val observation: CallObservation? = null,

        /**
         * Whether recording at this conversation counts as agreed on this side. Defaults to true
         * when both sides agreed or the far side has not given consent.
         */
        val mineAgreed: Boolean = consent.bothAgreed || far !is FarConsent.Given,

        /**
         * True when the recording stopped even though the conversation's consent stands.
         */
        val stoppedElsewhere: Boolean = false,

        /**
         * This phone's answer when one is underway. Null otherwise.
         */
        val answer: FarAnswer? = null,

        /**
         * Your standing decision about the person on the far side of the line. Null otherwise.
         */
        val personDecision: PersonDecision? = null,

        /** When the question was asked (elapsed ms). Null otherwise. */
        val askedElapsedMs: Long? = null,

        /** True when a call is live with recording off. */
        val excluded: Boolean = false,

        /** Whether a fresh decision has been read; defaults to whether a [reply] is present. */
        val decisionRefreshed: Boolean = reply != null,

        /** Who this call stores to. */
        val destination: String? = null,
    )
}
