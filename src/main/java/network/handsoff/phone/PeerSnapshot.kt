package network.handsoff.phone

/** A peer's sid and attributes, captured for matching. */
class PeerSnapshot(
    val sid : String?,
    val attributes: Map<String, String>,
)
