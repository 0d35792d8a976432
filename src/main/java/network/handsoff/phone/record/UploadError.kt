package network.handsoff.phone.record

/**
 * Sealed, so callers can match every upload outcome exhaustively.
 */
sealed class UploadError(message: String) : Exception(message) {

  /** The connection kept failing. */
  object GaveUp : UploadError("gave up: the connection kept failing")

  /** The record was not sent because of [reason]. */
  class Held(val reason: String) : UploadError("held: $reason")

  /** A definitive refusal with its [status] and optional [why]. */
  class Refused(val status: Int, val why: String?) : UploadError("refused $status ${why ?: ""}")

  /** The file was reported damaged on arrival three times. */
  object WrongOnArrival : UploadError("the file arrived damaged three times")
}
