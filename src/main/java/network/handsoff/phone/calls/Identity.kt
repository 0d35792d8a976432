/*
 * Keeps the signed-in identity in memory, loaded once from the two stores when the object is
 * built. signIn, refresh and signOut change the fields under lock and write through to storage,
 * and the credentials snapshot reads address, token and id together under the same lock, so it
 * never mixes two accounts. Sign-out is meant to call closeAdmission first and signOut after.
 */
package network.handsoff.phone.calls

import network.handsoff.phone.MiniJson
import network.handsoff.phone.seams.CredentialSnapshot
import network.handsoff.phone.seams.DeviceCredentials

/**
 * Who this phone is signed in as: your own record in [store], the device token in [keys] (kept
 * apart so it can be sealed), and the switchboard address from [eventBaseUrl].
 */
class Identity(
    private val store: KeyValueStore,
    private val keys: KeyValueStore,
    private val eventBaseUrl: () -> String,
) {
    private val lock = Any()
    /**
     * Read once at construction; later changes made to the stores by others are not seen.
     */
    @Volatile private var me: Me? = readMe()
    @Volatile private var token: String? = keys.get(K_TOKEN)
    // Closed by sign-out before anything is cleared, so work in flight sees it is no longer current.
    @Volatile private var admitting = true

    /** True with a device token and your record, until sign-out closes admission. */
    val signedIn: Boolean get() = admitting && token != null && me != null

    fun me(): Me? = me

    /** The switchboard address and the device token as a bearer credential, read together. */
    val credentials: DeviceCredentials = object : DeviceCredentials {
        override fun snapshot(): CredentialSnapshot = synchronized(lock) {
            // The token becomes a "Bearer <token>" header, and no token gives a null header.
            CredentialSnapshot(eventBaseUrl(), token?.let { "Bearer $it" }, me?.id)
        }
    }

    /** Keeps [token] and [you] as this phone's identity; returns whether both reached storage. */
    fun signIn(token: String, you: Person): Boolean = synchronized(lock) {
        // The non-short-circuit "and" runs both writes even if the first fails. Memory is updated
        // whatever they return.
        val kept = keys.put(K_TOKEN, token) and writeMe(you)
        this.token = token
        me = Me(you.id, you.name, you.archiveOwner)
        // Signing in reopens admission after an earlier closeAdmission.
        admitting = true
        kept
    }

    /** Updates your own record; the device token stays. */
    fun refresh(you: Person): Boolean = synchronized(lock) {
        // Without a token nothing is written and false is returned.
        if (token == null) return false
        me = Me(you.id, you.name, you.archiveOwner)
        writeMe(you)
    }

    /** Stops admitting new work for this account; the credential stays until [signOut]. */
    fun closeAdmission() {
        // Not under lock; the flag is volatile, and signedIn reads it first.
        admitting = false
    }

    /** Forgets the token and your record. */
    fun signOut(): Boolean = synchronized(lock) {
        token = null
        me = null
        // Both removals are attempted, and the result is true only if both succeed.
        keys.remove(K_TOKEN) and store.remove(K_ME)
    }

    private fun writeMe(you: Person): Boolean = store.put(
        K_ME,
        MiniJson.encode(linkedMapOf("id" to you.id, "name" to you.name, "archiveOwner" to you.archiveOwner)),
    )

    private fun readMe(): Me? {
        val m = Json.obj(store.get(K_ME)) ?: return null
        // A stored record without an id reads as no record. The name defaults to "Someone" and
        // archiveOwner to false.
        return Me(str(m, "id") ?: return null, str(m, "name") ?: "Someone", bool(m, "archiveOwner") ?: false)
    }

    private companion object {
        const val K_ME = "me"
        const val K_TOKEN = "deviceToken"
    }
}
