package network.handsoff.phone.record

// A remote's answer to an archive delivery.
data class ArchiveReply(val status: Int, val archived: Boolean?, val at: String?, val gone: Boolean? = null)
