package network.handsoff.phone

import java.io.IOException

/** Terminal token-fetch failure: [TokenRetry] rethrows it instead of retrying. */
class TokenAnsweredException(message: String) : IOException(message)
