package network.handsoff.phone

/** Whether the upload queue drained within the deadline. */
internal fun drainUploadsBounded(): Boolean = Probe.drainUploads(15000L)
