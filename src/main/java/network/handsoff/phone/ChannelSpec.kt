package network.handsoff.phone

/** One notification channel. */
data class ChannelSpec(
    val id: String,
    val name: String,
    val description: String,
    val importance: Int,
    val shouldVibrate: Boolean,
)
