package network.handsoff.phone.calls

/**
 * Holds the last audio playout failure. It is cleared once [recoveryBuffers]
 * far-end buffers have arrived after that failure.
 */
class PlayoutHealth(private val recoveryBuffers: Int = 5) {
  private var failure: String? = null
  private var fresh: Int = 0

  @Synchronized
  fun failed(what: String, code: String?, message: String?) {
    // Missing code or message leave no gaps, e.g. "audio playout write  null" collapses single
    // spaced.
    failure = "audio playout $what ${code.orEmpty()} ${message.orEmpty()}".trim()
        .replace(Regex("\\s+"), " ")
    // A new failure restarts the recovery count, so recovery needs consecutive buffers after the
    // latest failure.
    fresh = 0
  }

  @Synchronized
  fun farBuffer() {
    // Buffers before any failure are not counted toward recovery.
    if (failure == null) return
    if (++fresh >= recoveryBuffers) {
      failure = null
      fresh = 0
    }
  }

  @Synchronized
  fun notReady(): String? = failure
}
