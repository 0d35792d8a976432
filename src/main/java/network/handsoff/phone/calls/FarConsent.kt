package network.handsoff.phone.calls

import kotlin.math.min
import network.handsoff.phone.record.CutoffView

/** The consent a far answer carries. */
sealed interface FarConsent {
    /** No answer yet. */
    data object Unknown : FarConsent

    /** The person agreed and has not revoked since. */
    data class Given(val agreedAtMs: Long, val version: Int) : FarConsent

    /** A missing, declined, revoked or unversioned agreement. */
    data object NotGiven : FarConsent

    companion object {
        /** The consent [answer] carries; [Unknown] when there is no answer. */
        fun of(answer: FarAnswer?, nowMs: Long): FarConsent {
            if (answer == null) return Unknown
            val consent = answer.consent
            val agreed = consent?.agreedAtMs
            // Any one of a missing record, no agreement, a revoke, a version below 1 or no
            // agreement time makes the consent not given.
            if (consent == null || !consent.agreed || consent.revokedAtMs != null || consent.version < 1 || agreed == null) return NotGiven
            return Given(agreedAtMs = agreed, version = consent.version)
        }

        /**
         * The recording cutoff this answer implies, given the cutoff already
         * known and the previous answer:
         *
         *  - a current agreement keeps [knownCutoff], unless it is newer than
         *    the previous agreement and carries a new revoke made at or after it;
         *  - a call-closed record keeps a known cutoff;
         *  - a versioned agreement that was since revoked cuts at its revoke;
         *  - otherwise the previous agreement's finite confirmed server time is
         *    the cut, and without one nothing is cut;
         *  - a known cutoff that already reaches back to the cut is kept.
         */
        fun restriction(answer: FarAnswer, knownCutoff: CutoffView?, previous: FarAnswer? = null): CutoffView? {
            val consent = of(answer, answer.receivedAtMs)
            // A newer agreement carrying a revoke made since the previous agreement.
            val previousConsent = of(previous, answer.receivedAtMs)
            val record = answer.consent
            // Rearming needs a newly reported previous revoke, both answers given, a strictly
            // later agreement, and that revoke at or after the previous agreement.
            val rearms = record?.previousRevokedAtMs != previous?.consent?.previousRevokedAtMs
                && record?.previousRevokedAtMs != null
                && consent is Given
                && previousConsent is Given
                && consent.agreedAtMs > previousConsent.agreedAtMs
                && record.previousRevokedAtMs!! >= previousConsent.agreedAtMs
            // A standing agreement with no new revoke leaves the known cutoff as it is, possibly
            // null.
            if (consent is Given && !rearms) return knownCutoff
            // A record closed by the call itself does not move an existing cutoff.
            if (!rearms && record?.closeReason == "call" && knownCutoff != null) return knownCutoff
            // A CutoffView of zeros means nothing is cut when there is no finite confirmed time
            // from a previously given agreement.
            val at = if (rearms || record == null || record.version < 1 || record.agreedAtMs == null || record.revokedAtMs == null || record.closeReason == "call"
            ) {
                // No revoke of its own to cut at: fall back to the last
                // confirmed server time of the previous agreement.
                previous?.confirmedServerAt?.takeIf { previousConsent is Given && it.isFinite() }
                    ?: return CutoffView(0.0, 0.0)
            } else record.revokedAtMs!! / 1000.0
            if (knownCutoff != null) {
                // A known cutoff without a server time or uncertainty is kept as is.
                val wiped = knownCutoff.serverAt ?: return knownCutoff
                val certainty = knownCutoff.uncertainty ?: return knownCutoff
                // The earlier of the server time and the local receipt.
                val recordedTo = min(wiped, knownCutoff.receivedAt ?: wiped)
                // Kept when it already reaches the cut even allowing for its uncertainty: serverAt
                // 10, receivedAt 9, uncertainty 1 gives 8, which keeps it for any cut of 8 or
                // later.
                if (recordedTo - certainty <= at) return knownCutoff
            }
            return CutoffView(at, 0.0, serverAt = at, uncertainty = 0.0)
        }
    }
}
