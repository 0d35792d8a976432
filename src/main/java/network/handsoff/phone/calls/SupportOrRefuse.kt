package network.handsoff.phone.calls

/// A 400 or 413 means the report itself was refused, not the network
/// or the credentials.
suspend fun supportOrRefuse(report: String): String = try {
    Hon.client.support(report).orEmpty()
} catch (e: SwitchboardError) {
    // Any other status, or any other error, is rethrown unchanged for the caller to retry or
    // report.
    if (e.status == 400 || e.status == 413) throw SupportRefused() else throw e
}
