package network.handsoff.phone.calls

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Tracks the call whose save is running, clearing it once the save finishes.
class UnsavedStop(private val saves: SaveKeeper) {
    private val _callId = MutableStateFlow<String?>(null)
    val callId: StateFlow<String?> get() = _callId

    fun keep(callId: String?, onSaved: () -> Unit = {}) {
        callId?.let { _callId.value = it }
        saves.start { _callId.compareAndSet(callId, null); onSaved() }
    }
}
