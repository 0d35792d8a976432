package network.handsoff.phone.calls

// Who is running the phone.
data class Me(
    val id: String,
    val name: String,
    val archiveOwner: Boolean,
) {
    /**
     * The id, name and archive-owner flag carry over unchanged.
     */
    fun asPerson(): Person = Person(id, name, archiveOwner)
}
