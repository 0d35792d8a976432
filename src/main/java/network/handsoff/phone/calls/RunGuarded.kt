package network.handsoff.phone.calls

/**
 * Run [block], returning its value or the exception it threw.
 */
internal fun runGuarded(block: () -> Unit): Result<Unit> =
    try {
        Result.success(block())
    } catch (e: Exception) {
        Result.failure(e)
    }
