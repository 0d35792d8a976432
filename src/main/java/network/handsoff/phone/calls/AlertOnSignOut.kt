package network.handsoff.phone.calls

/**
 * Reports notifications as no longer allowed when signing out.
 */
suspend fun alertOnSignOut(): Boolean =
    Hon.push.alertIfChanged(false)
