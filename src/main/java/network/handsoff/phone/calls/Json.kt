package network.handsoff.phone.calls

/** The same tolerant reader as the recorder's: obj, list and parse give null on bad input. */
typealias Json = network.handsoff.phone.record.Json
