package network.handsoff.phone.core

/** A recovery attempt, with its raw name. */
enum class Attempt(val raw: String) {
    /**
     * The raw names are what gets stored, so renaming them breaks saved data.
     */
    RestartedMicrophone("restartedMicrophone"),
    MovedSoundToHeadphones("movedSoundToHeadphones"),
    Reconnected("reconnected"),
}
