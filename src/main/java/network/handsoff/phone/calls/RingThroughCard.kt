package network.handsoff.phone.calls

import network.handsoff.phone.core.Words

/**
 * The in-app card shown for a person reached through a raw calling address:
 * a title, the address, how to reach them, and their name.
 */
data class RingThroughCard(val title: String, val address: String, val how: String, val name: String) {

    enum class Action { ADD_TO_CARD, COPY_ADDRESS }

    data class Button(val action: Action, val label: String)

    /**
     * Built fresh on each read, so the label follows the current name. The add button always comes
     * before the copy button.
     */
    val buttons: List<Button> get() = listOf(
        Button(Action.ADD_TO_CARD, Words.addToCard(name)),
        Button(Action.COPY_ADDRESS, "Copy address"),
    )

    /**
     * The sentence shown once the person is on the card: after a save, or
     * when they were already added. Null otherwise.
     */
    fun confirmation(outcome: AddToCardOutcome, alreadyAdded: Boolean): String? =
        if (outcome == AddToCardOutcome.SAVED || alreadyAdded) Words.addedToCard(name) else null

    companion object {
        /** Build the card for a person, or null when their calling handle is not an address. */
        fun of(person: Person): RingThroughCard? {
            // Returns null both when the person has no calling handle and when the handle is not
            // an address, so a card always carries a real address.
            val raw = person.callingHandle?.takeIf { CallHandle.isAddress(it) } ?: return null
            return RingThroughCard(
                title = Words.ringThroughTitle(person.name),
                address = raw,
                how = Words.ringThroughHow(person.name),
                name = person.name,
            )
        }
    }
}
