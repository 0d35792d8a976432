package network.handsoff.phone.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import network.handsoff.phone.calls.CallUi

// Pushes each emitted call status into the produced state.
private class MainRootCallUiCollector(
    private val scope: ProduceStateScope<CallUi>,
) : FlowCollector<CallUi> {
    /**
     * Each emission overwrites the previous value, so the UI only ever shows the latest call
     * status.
     */
    override suspend fun emit(value: CallUi) {
        scope.value =
            value
    }
}
