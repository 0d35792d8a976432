package network.handsoff.phone.calls

/// Send whatever the outbox holds and return what the flush reports.
suspend fun flushOutbox() = Hon.outbox.flush()
