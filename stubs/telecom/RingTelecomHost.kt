// Stand-in for the phone's telecom service (the host's part, which Robolectric lacks), for tests: a shadow of
// TelecomManager.addCall, and of AudioManager's microphone mute, which telecom reports to each call.
package stubs.telecom

import android.media.AudioManager
import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowTelecomManager

/** Telecom as the host plays it: takes each call the app adds and grants each request at once. */
@Implements(TelecomManager::class)
class RingTelecomHost : ShadowTelecomManager() {
    @Implementation
    protected fun addCall(
        attributes: CallAttributes,
        executor: Executor,
        outcome: OutcomeReceiver<CallControl, CallException>,
        control: CallControlCallback,
        events: CallEventCallback,
    ) {
        val call = HostCall(events, executor)
        calls += call
        executor.execute {
            outcome.onResult(CallControl(UUID.randomUUID().toString(), call))
            // Every call gets the same two fixed endpoints and starts on the earpiece, unmuted,
            // whereas real telecom reports the device's actual routes and mute state.
            events.onAvailableCallEndpointsChanged(listOf(EARPIECE, SPEAKER))
            events.onCallEndpointChanged(EARPIECE)
            events.onMuteStateChanged(false)
        }
    }

    /** One call as telecom sees it: [asked] lists what the app asked for, in order. */
    class HostCall(val events: CallEventCallback, val executor: Executor) : ICallControl.Default() {
        val asked = CopyOnWriteArrayList<String>()

        private fun grant(what: String, reply: ResultReceiver?) {
            asked += what
            reply?.send(0, null)
        }

        override fun setActive(id: String?, reply: ResultReceiver?) = grant("active", reply)
        override fun answer(type: Int, id: String?, reply: ResultReceiver?) = grant("answer", reply)
        override fun setInactive(id: String?, reply: ResultReceiver?) = grant("inactive", reply)
        override fun disconnect(id: String?, cause: DisconnectCause?, reply: ResultReceiver?) =
            grant("disconnect:${cause?.code}", reply)

        override fun requestCallEndpointChange(endpoint: CallEndpoint, reply: ResultReceiver?) {
            grant("route:${endpoint.endpointType}", reply)
            // The route change is reported on the calling thread, whereas real telecom delivers
            // call events through the executor given to addCall.
            events.onCallEndpointChanged(endpoint)
        }
    }

    /** The device's microphone mute: telecom reports each change to every call it still holds. */
    @Implements(AudioManager::class)
    class Microphone : ShadowAudioManager() {
        @Implementation
        override fun setMicrophoneMute(on: Boolean) {
            super.setMicrophoneMute(on)
            for (call in calls) if (call.asked.none { it.startsWith("disconnect:") }) call.executor.execute { call.events.onMuteStateChanged(on) }
        }
    }

    companion object {
        val calls = CopyOnWriteArrayList<HostCall>()
        val EARPIECE = CallEndpoint("Earpiece", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        val SPEAKER = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
    }
}
