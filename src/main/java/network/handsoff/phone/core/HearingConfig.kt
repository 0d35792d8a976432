package network.handsoff.phone.core

/**
 * Every analysis knob in one value.
 */
data class HearingConfig(
    val window: Double = 8.0,
    val settle: Double = 1.0,
    val maxLag: Double = 3.0,            // largest lag searched (s)
    val minLag: Double = -0.5,           // smallest lag searched (s)
    val step: Double = 0.25,             // lag scan resolution (s)
    val micSilentAfter: Double = 1.0,
    val micSettle: Double = 6.0,
    val micVoiceDb: Float = -30f,
    val minSpeechSpreadDb: Float = 6f,
    val minVoiceAtPhoneDb: Float = -45f,
    val audibleDb: Float = -80f,
    val heardCorrelation: Double = 0.5,
    val notHeardCorrelation: Double = 0.2,
    val weakConcealment: Float = 0.1f,
    val brokenConcealment: Float = 0.4f,
    val totalLoss: Float = 0.99f,
    val lostAfter: Double = 5.0,
    val stalledAfter: Double = 3.0,
    val holdGreen: Double = 30.0,
    val confirmations: Int = 2,
)
