package network.handsoff.phone.calls

// Turns the sign-out alert off and, when that cannot be confirmed, notes it
// under ROW so it can be retried.
internal object SignOutAlert {
    internal const val ROW = "sign-out-alert-disable-unconfirmed"

    suspend fun turnOff(
        hasToken: Boolean,
        off: suspend () -> Boolean,
        remember: (String) -> Unit,
        log: (String) -> Unit,
    ) {
        // Without a token there is nothing to turn off, so nothing is logged or remembered.
        if (!hasToken) return
        // A thrown exception counts the same as an unconfirmed delivery, so both get retried.
        val delivered = try {
            off()
        } catch (problem: Exception) {
            false
        }
        if (delivered) return
        log(ROW)
        // Failing to note it down is not fatal.
        try {
            remember(ROW)
        } catch (ignored: Exception) {
        }
    }
}
