package network.handsoff.phone.ui

/** Colour of a status light. */
enum class LightTone {
    /**
     * Order is declaration order, GREEN before AMBER before RED.
     */
    GREEN,
    AMBER,
    RED,
}
