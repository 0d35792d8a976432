package network.handsoff.phone.record

/** File names inside a call's folder. */
object RecordFiles {
    const val MANIFEST = "call.json"
    const val RECEIPT = "uploaded.json"
    const val DESTINATION = "destination.json"
    /**
     * Order matters: `OwnStop` trims the tracks in this order.
     */
    val AUDIO = listOf("me.mp4", "them-as-heard.mp4")

    /** The two audio tracks. */
    const val ME = "me.mp4"
    const val THEM = "them-as-heard.mp4"

    /** Journal of a recording still open. */
    const val JOURNAL = "record.open.json"
    /** Written when an upload failed. */
    const val FAILED = "upload-failed.json"
}
