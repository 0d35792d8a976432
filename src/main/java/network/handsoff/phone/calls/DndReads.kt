package network.handsoff.phone.calls

/** The raw Do Not Disturb state reads. */
interface DndReads {
    fun interruptionFilter(): Int
    fun policy(): DndPolicy
    fun channelBypasses(): Boolean
}
