package network.handsoff.phone.calls

/**
 * Refreshes the summaries after a new one has been announced.
 */
suspend fun summaryArrived() {
    // A new summary announcement triggers a full refresh rather than a fetch of the single item.
    Hon.summaries.refresh()
}
