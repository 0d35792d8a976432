package network.handsoff.phone.calls

/** The build header HON Phone sends with its requests. */
object BuildHeader {
    /**
     * Header name sent with each request.
     */
    const val NAME = "X-HON-Build"

    /** "android <versionCode>", or "android unknown" when the version code is not positive. */
    fun value(versionCode: Int = 20): String =
        if (versionCode > 0) {
            "android $versionCode"
        } else {
            "android unknown"
        }
}
