package network.handsoff.phone.record

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * How many calls in the bound uploads directory have not yet been uploaded.
 * The number is read from the folder each time and never persisted.
 */
object UnsentCalls {
  private val _count = MutableStateFlow(0)
  val count: StateFlow<Int> = _count

  private class Source(val calls: File, val isLive: (String) -> Boolean)
  private var source: Source? = null

  /** Wire the source to the uploads directory. When [read] is false the
   *  folder is not read now; the caller is expected to [announce] itself. */
  fun bind(calls: File, isLive: (String) -> Boolean, read: Boolean = true) {
    // The source is swapped under the lock so announce never reads a half-set pair.
    synchronized(this) { source = Source(calls, isLive) }
    if (read) announce()
  }

  /** Drop the source and zero the count. */
  fun unbind() {
    synchronized(this) {
      // Cleared under the same lock as announce, so a concurrent announce cannot republish a stale
      // count after unbind.
      source = null; _count.value = 0
    }
  }

  /** Re-read the folder and publish the current count. A failed read keeps
   *  the last published count. */
  fun announce() {
    synchronized(this) {
      val s = source ?: return
      try {
        // Any exception is swallowed and the previous value stays published.
        _count.value = UploadFolder.unsentCount(s.calls, s.isLive)
      } catch (e: Exception) {
      }
    }
  }
}
