package network.handsoff.phone.calls

/// Sends one stop cutoff through the given client and returns its result.
suspend fun sendStopCutoff(accountClient: SwitchboardClient, cutoff: StopCutoff): Int = accountClient.sendCutoff(cutoff)
