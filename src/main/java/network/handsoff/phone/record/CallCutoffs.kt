package network.handsoff.phone.record

/** The cutoff views of this side and of the peer. */
data class CallCutoffs(val mine: CutoffView?, val theirs: CutoffView?)
