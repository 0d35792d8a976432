package network.handsoff.phone.calls

/// A 400 or 413 means the report itself was refused, not the network
/// or the credentials.
suspend fun supportMaybeUnpaired(report: String, unpaired: Boolean): String = try {
    // An unpaired report goes through its own call; both paths map refusals the same way.
    if (unpaired) {
        Hon.client.supportUnpaired(report).orEmpty()
    } else {
        Hon.client.support(report).orEmpty()
    }
} catch (e: SwitchboardError) {
    // Refusal maps the same here as in supportOrRefuse.
    if (e.status == 400 || e.status == 413) throw SupportRefused() else throw e
}
