/*
 * Remembers call ids across restarts by loading newline-joined ids from preferences into a
 * MemorySeenStore, then rewriting the whole list whenever a new id is marked.
 */
package network.handsoff.phone

import android.content.SharedPreferences

/** Seen call ids, kept in memory and persisted to SharedPreferences. */
class PrefsSeenStore(private val prefs: SharedPreferences) : SeenStore {
    private val mem = MemorySeenStore(
        initial = (prefs.getString(KEY, "") ?: "").split('\n').filter { it.isNotEmpty() }
    )
    override fun markIfNew(callId: String): Boolean =
        mem.markIfNew(callId).also { isNew ->
            if (isNew) prefs.edit().putString(KEY, mem.snapshot().joinToString("\n")).apply()
        }
    private companion object { const val KEY = "seen_call_ids" }
}
