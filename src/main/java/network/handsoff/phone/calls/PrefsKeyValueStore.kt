package network.handsoff.phone.calls

import android.content.Context

/** The real [KeyValueStore]: `SharedPreferences` on disk ([PrefsDisk]), wrapped in a
 *  [RetainingKeyValueStore]. */
class PrefsKeyValueStore(
    context: Context,
    name: String,
) : KeyValueStore by RetainingKeyValueStore(PrefsDisk(context, name))
