/*
 * Flattens a Light into plain strings: `of` builds the light tag, takes the reason tag from
 * `reason`, and copies a loss percentage from a Weak light or a BreakingUp reason.
 */
package network.handsoff.phone.core

/**
 * The flat shape of a light: one string per light, with the reason's parts pulled
 * out beside it.
 */
data class LightLabel(
    val light: String,
    val reason: String?,
    val lossPercent: Int?,
) {
    companion object {
        /**
         * Example: Weak(12) yields "weak:12", no reason, loss 12; No(BreakingUp) yields "no",
         * "breakingUp" and that reason's loss.
         */
        fun of(l: Light): LightLabel {
            val light =
                when (l) {
                    is Light.Yes -> {
                        "yes"
                    }

                    is Light.Weak -> {
                        "weak:${l.lossPercent}"
                    }

                    is Light.No -> {
                        "no"
                    }

                    is Light.Muted -> {
                        "muted"
                    }

                    is Light.NotMeasured -> {
                        "notMeasured"
                    }
                }

            return LightLabel(
                light = light,
                reason = reason(l),
                lossPercent =
                    when (l) {
                        is Light.Weak -> l.lossPercent
                        is Light.No -> (l.reason as? Reason.BreakingUp)?.lossPercent
                        else -> null
                    },
            )
        }

        fun reason(l: Light): String? {
            // Only a No light carries a reason, so every other light gives null.
            val r = (l as? Light.No)?.reason ?: return null
            // NotArriving and NotAtEar append their raw side or problem after a dot.
            return when (r) {
                Reason.MicSilent -> "micSilent"
                Reason.NoVoiceInSound -> "noVoiceInSound"
                Reason.LostContact -> "lostContact"
                is Reason.BreakingUp -> "breakingUp"
                is Reason.NotArriving -> "notArriving.${r.side.raw}"
                is Reason.NotAtEar -> "notAtEar.${r.problem.raw}"
            }
        }
    }
}
