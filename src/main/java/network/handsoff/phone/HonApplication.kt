package network.handsoff.phone

import android.app.Application
import android.os.Build
import network.handsoff.phone.calls.CrashReports
import network.handsoff.phone.calls.Hon

class HonApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before Hon.init so the missed-call channel exists before anything can post to it.
        Notifications.ensureMissedChannel(this)
        // Crash capture before the rest of startup, with the app
        // version and an OS description.
        CrashReports.install(this, "0.6.0",
            "Android ${Build.VERSION.RELEASE} " +
                "(SDK ${Build.VERSION.SDK_INT})")
        Hon.init(this)
    }
}
