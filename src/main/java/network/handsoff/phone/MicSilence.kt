package network.handsoff.phone

import android.app.AppOpsManager
import android.os.Process

/** Reads why the system may be feeding this app's microphone silence. */
object MicSilence {
    /** The raw RECORD_AUDIO app-op mode for [pkg], before foreground rules fold it. */
    fun rawMode(ops: AppOpsManager, pkg: String): Int =
        ops.unsafeCheckOpRawNoThrow(AppOpsManager.OPSTR_RECORD_AUDIO, Process.myUid(), pkg)
}
