package network.handsoff.phone

/** Text that is already JSON, written into an encoded tree as it is. */
class JsonRaw(val json: String)
