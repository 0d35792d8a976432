package network.handsoff.phone.core

/** A level reading in dB at time [t]. */
data class LevelSample(val t: Double, val db: Float)
