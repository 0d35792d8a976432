package network.handsoff.phone.ui

/** An onboarding step and whether it is done. */
data class StepState(val step: OnboardingStep, val done: Boolean) {
    /** Every step blocks except the Samsung battery one. */
    val blocking: Boolean get() = step != OnboardingStep.SAMSUNG_BATTERY
}
