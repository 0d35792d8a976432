package network.handsoff.phone.calls

import android.content.Context

/** A [DiskStore] over one SharedPreferences file; each commit writes all its changes at once. */
class PrefsDisk(context: Context, name: String) : DiskStore {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun commit(changes: Map<String, String?>): Boolean {
        val edit = prefs.edit()
        for ((key, value) in changes) if (value == null) edit.remove(key) else edit.putString(key, value)
        return edit.commit()
    }
}
