package network.handsoff.phone.calls

internal class SwitchboardError(
    val status: Int,
    val reason: String = "",
) : Exception(
    if (status == 0) "no answer: $reason" else "HTTP $status $reason",
) {
    // Status 0: no answer came back at all.
    val unreachable: Boolean get() = status == 0

    // Recording is already set on another device.
    val otherRecordingDevice: Boolean
        get() = status == 409 && reason == "recording is set on your other device"

    // The account is not paired.
    val notPaired: Boolean get() = status == 403 && reason == "not paired"
}
