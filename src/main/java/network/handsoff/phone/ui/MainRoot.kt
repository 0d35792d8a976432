package network.handsoff.phone.ui

import network.handsoff.phone.calls.Hon
import network.handsoff.phone.calls.Person
import network.handsoff.phone.calls.Summaries

// Opens the summary with the given id, then refreshes the summaries.
private suspend fun openAndRefresh(summaries: Summaries, id: String?) {
    summaries.open(id)
    // This refresh runs after open so the list reflects whatever open changed. A null id is passed
    // to open unchanged.
    summaries.refresh()
}

// Refreshes the summaries.
private suspend fun refreshSummaries(summaries: Summaries) {
    summaries.refresh()
}

// Checks the calling agreement for the person before a call is placed.
private suspend fun requireAgreement(person: Person): Boolean =
    Hon.requireCallingAgreement(person)
