package network.handsoff.phone

import android.content.Context
import com.google.firebase.FirebaseApp
import stubs.keystore.TestKeystore
import stubs.switchboard.Switchboard

/** The host's part of the app's start: the switchboard stand-in, the phone's keystore, and what FirebaseInitProvider does in a merged manifest. */
fun hostStart(app: Context) {
    Switchboard.start()
    TestKeystore.install()
    if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
}
