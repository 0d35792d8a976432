package network.handsoff.phone.ui

/** Which of the journey's screens is up. */
enum class MainScreen {
    /**
     * Listed in the order the journey moves through them.
     */
    ONBOARDING,
    PAIRING,
    CONSENT,
    HOME,
}
