/*
 * Output problems with raw strings; fromRaw maps a string back, or null when none matches.
 */
package network.handsoff.phone.core

enum class OutputProblem(val raw: String) {
    SoundOnPhone("soundOnPhone"),
    VolumeOff("volumeOff"),
    ;

    companion object {
        fun fromRaw(raw: String): OutputProblem? = entries.firstOrNull { it.raw == raw }
    }
}
