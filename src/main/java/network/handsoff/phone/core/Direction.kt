package network.handsoff.phone.core

import network.handsoff.phone.core.HearingMonitor.Observation

/** Turns the stream of observations into the light that is shown. A soft
 *  fault must be seen [HearingConfig.confirmations] times in a row before
 *  it shows, while hard faults and muting show at once. A light the
 *  observation contradicts falls back to no measurement, and an inferred
 *  light older than the hold time fades back to no measurement. */
class Direction {

    var light: Light = Light.NotMeasured
        private set

    /** When [light] was last measured. Starts at negative infinity, so
     *  nothing counts as measured before the first observation. */
    var measuredAt: Double = Double.NEGATIVE_INFINITY
        private set

    // A soft fault held until it has been seen
    // [HearingConfig.confirmations] times in a row.
    private var pending: Reason? = null
    private var count = 0

    /** When total loss (concealment at or above [HearingConfig.totalLoss])
     *  was first heard; null while it is not going on. */
    private var totalLossSince: Double? = null

    /** Sets the light at once, dropping any pending soft fault. */
    fun force(light: Light) {
        this.light = light
        pending = null
        count = 0
    }

    fun update(observation: Observation, now: Double, config: HearingConfig) {
        // Track how long total loss has lasted; any other observation
        // resets it.
        if (observation is Observation.Heard && observation.concealed >= config.totalLoss) {
            // Keeps the first time total loss was heard, so the duration counts from the start of
            // the run.
            totalLossSince = totalLossSince ?: now
        } else {
            totalLossSince = null
        }

        // A light the observation contradicts falls back to no
        // measurement.
        if (contradicted(observation)) {
            light = Light.NotMeasured
            pending = null
            count = 0
        }

        when (observation) {
            is Observation.Muted -> force(Light.Muted) // muting shows at once

            is Observation.HardFault -> { // shown at once
                force(Light.No(observation.reason))
                // Hard faults stamp measuredAt, but muting does not, so a muted light keeps the
                // older timestamp.
                measuredAt = now
            }

            is Observation.SoftFault -> { // only believed once it repeats
                // A different reason restarts the run at one, so two alternating soft faults never
                // confirm.
                count = if (pending == observation.reason) count + 1 else 1
                pending = observation.reason
                if (count >= config.confirmations) {
                    light = Light.No(observation.reason)
                    measuredAt = now
                }
            }

            is Observation.Heard -> { // hearing drops any pending soft fault
                pending = null
                count = 0
                val goneSilentAt = totalLossSince
                // While total loss is shorter than stalledAfter the light and measuredAt stay as
                // they were, so a brief dropout does not flip the light.
                if (goneSilentAt != null && now - goneSilentAt < config.stalledAfter) {
                    // Total loss has not yet lasted stalledAfter; keep the
                    // current light.
                } else {
                    measuredAt = now
                    light = when {
                        // Concealment is a fraction, shown as a percent: 0.237 becomes 24.
                        observation.concealed >= config.brokenConcealment ->
                            Light.No(Reason.BreakingUp(roundedAway(observation.concealed * 100f).toInt()))
                        observation.concealed >= config.weakConcealment ->
                            Light.Weak(roundedAway(observation.concealed * 100f).toInt())
                        else -> Light.Yes
                    }
                }
            }

            is Observation.Unclear -> {} // not enough sound to measure; say nothing

            is Observation.Quiet -> { // quiet stands these reasons down
                pending = null
                count = 0
                if (light is Light.No && (light as Light.No).reason == Reason.LostContact) {
                    light = Light.NotMeasured
                }
                if (light is Light.No && (light as Light.No).reason == Reason.MicSilent) {
                    light = Light.NotMeasured
                }
                if (light is Light.No && (light as Light.No).reason is Reason.NotAtEar) {
                    light = Light.NotMeasured
                }
                if (light == Light.Muted) {
                    light = Light.NotMeasured
                }
                // Any light older than the hold time fades back.
                if (now - measuredAt > config.holdGreen) {
                    light = Light.NotMeasured
                }
            }
        }

        // An inferred light fades back to no measurement once it is older
        // than the hold time.
        val isInferred = when (val l = light) {
            is Light.Yes, is Light.Weak -> true
            is Light.No -> when (l.reason) {
                is Reason.BreakingUp, Reason.NoVoiceInSound, is Reason.NotArriving -> true
                else -> false
            }
            else -> false
        }
        // Runs after every observation, so Yes, Weak and inferred faults expire even without a
        // Quiet observation.
        if (isInferred && now - measuredAt > config.holdGreen) {
            light = Light.NotMeasured
        }
    }

    /** Whether the observation has disproved the light. */
    private fun contradicted(observation: Observation): Boolean {
        val l = light
        // Muted stands only while muting keeps being observed.
        if (l is Light.Muted) return observation !is Observation.Muted
        if (l is Light.No && l.reason == Reason.MicSilent) {
            // Mic silence stands only while the same hard fault or muting repeats; anything else
            // clears it.
            return observation != Observation.HardFault(Reason.MicSilent) &&
                observation != Observation.Muted
        }
        // A not-at-ear light stands only while the same hard fault or
        // muting is observed.
        if (l is Light.No && l.reason is Reason.NotAtEar) {
            return observation != Observation.HardFault(l.reason) &&
                observation != Observation.Muted
        }
        // Lost contact never outlives the next observation; it is cleared before that observation
        // is applied.
        if (l is Light.No && l.reason == Reason.LostContact) return true
        if (l is Light.No && l.reason is Reason.NotArriving) {
            // Only another not-arriving soft fault or heard sound leave it
            // standing.
            if (observation is Observation.SoftFault &&
                observation.reason is Reason.NotArriving) return false
            // Anything other than heard sound, including an unclear observation, clears a
            // not-arriving light.
            return observation !is Observation.Heard
        }
        return false
    }
}
