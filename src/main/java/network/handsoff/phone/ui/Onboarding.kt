package network.handsoff.phone.ui

/** What still needs the person's hand, and the words to ask for it. Pure: a snapshot in, facts out. */
object Onboarding {

  const val SKIP_NOTE =
    "Without these your phone may not ring or may not be heard. You can finish them later from the home screen."

  /** The rows to show, in the order they are asked. Four, five on a Samsung phone. */
  fun steps(f: SystemFacts): List<StepState> = buildList {
    add(StepState(OnboardingStep.NOTIFICATIONS, f.notifications))
    add(StepState(OnboardingStep.FULL_SCREEN, f.fullScreen))
    // One button asks for both, so it is one row: on only when both were given.
    add(StepState(OnboardingStep.MICROPHONE, f.recordAudio && f.bluetoothConnect))
    add(StepState(OnboardingStep.BATTERY, f.batteryExempt))
    if (f.samsung) add(StepState(OnboardingStep.SAMSUNG_BATTERY, f.samsungSettingsOpened))
  }

  /** Complete when every blocking step is on, or lifted by the person's own say-so. */
  fun satisfied(f: SystemFacts, skipped: Set<OnboardingStep> = emptySet()): Boolean =
    steps(f).all { it.done || !it.blocking || it.step in skipped }

  /** The blocking steps that are still off, in order. */
  fun missing(f: SystemFacts): Set<OnboardingStep> =
    steps(f).filter { it.blocking && !it.done }.map { it.step }.toSet()

  /** Steps that are off and were put aside. */
  fun unfinished(f: SystemFacts, skipped: Set<OnboardingStep>): List<OnboardingStep> =
    steps(f).filter { it.blocking && !it.done && it.step in skipped }.map { it.step }

  fun encodeSkipped(s: Set<OnboardingStep>): String = s.joinToString(",") { it.name }

  fun decodeSkipped(s: String?): Set<OnboardingStep> =
    (s ?: "").split(',').mapNotNull { name -> OnboardingStep.entries.firstOrNull { it.name == name } }.toSet()

  /** The notice for the steps that were set aside, one line. */
  fun unfinishedLine(steps: List<OnboardingStep>): String =
    "Your phone may miss calls until you allow: ${steps.joinToString(", ") { title(it) }}."

  /** The short name of a step. */
  fun title(s: OnboardingStep): String = when (s) {
    OnboardingStep.NOTIFICATIONS -> "Notifications"
    OnboardingStep.FULL_SCREEN -> "Calls on the lock screen"
    OnboardingStep.MICROPHONE -> "Microphone"
    OnboardingStep.BATTERY -> "Battery"
    OnboardingStep.SAMSUNG_BATTERY -> "Samsung battery"
  }

  /** The whole ask, one sentence. */
  fun sentence(s: OnboardingStep): String = when (s) {
    OnboardingStep.NOTIFICATIONS -> "HON Phone needs notifications so your phone can ring when someone calls."
    OnboardingStep.FULL_SCREEN ->
      "Let calls open the full screen over the lock screen, so you can answer without unlocking."
    OnboardingStep.MICROPHONE -> "HON Phone needs the microphone, and Bluetooth for headsets, so people can hear you."
    OnboardingStep.BATTERY ->
      "Let HON Phone run in the background, so a call can still reach you when the phone is idle."
    OnboardingStep.SAMSUNG_BATTERY ->
      "On a Samsung, also go to Settings > Battery > Background usage limits > " +
        "Never auto sleeping apps and add HON Phone."
  }

  /** What the button says. */
  fun button(s: OnboardingStep): String = when (s) {
    OnboardingStep.NOTIFICATIONS -> "Allow notifications"
    OnboardingStep.FULL_SCREEN -> "Allow full-screen calls"
    OnboardingStep.MICROPHONE -> "Allow microphone"
    OnboardingStep.BATTERY -> "Allow background use"
    OnboardingStep.SAMSUNG_BATTERY -> "Open battery settings"
  }

}
