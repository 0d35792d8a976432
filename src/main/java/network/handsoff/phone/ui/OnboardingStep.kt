package network.handsoff.phone.ui

/** The hands-on things this app needs before it can do its job. */
enum class OnboardingStep { NOTIFICATIONS, FULL_SCREEN, MICROPHONE, BATTERY, SAMSUNG_BATTERY }
