package network.handsoff.phone.calls

/**
 * Rows read from a raw array, refreshed by identity rather than replaced
 * wholesale.
 *
 * [complete] is whether every element of the source array became a row.
 */
class RowByRow<Row>(val rows: List<Row>, val complete: Boolean) {

    /**
     * The list to show. When [complete], that is just [rows]. Otherwise every
     * row in [keeping] stays in place, swapped for this snapshot's copy when it
     * has one, and the snapshot's rows not in [keeping] follow.
     *
     * Where the snapshot holds the same [id] twice, the first one counts.
     */
    fun <ID> shown(keeping: List<Row>, id: (Row) -> ID): List<Row> {
        // A complete snapshot is authoritative, so the kept order is dropped and rows come back
        // exactly as read.
        if (complete) return rows
        // Insertion order is kept, so new rows follow in the order the snapshot listed them.
        val fresh = LinkedHashMap<ID, Row>()
        // putIfAbsent keeps the first row for a repeated id and ignores later ones.
        for (row in rows) fresh.putIfAbsent(id(row), row)
        // Set of ids already on screen, used to stop new rows duplicating kept ones.
        val kept = keeping.map { id(it) }.toSet()
        // A kept row missing from the snapshot stays as it was, so an unreadable element never
        // makes a row vanish.
        return keeping.map { fresh[id(it)] ?: it } + fresh.values.filter { id(it) !in kept }
    }

    companion object {
        /**
         * Reads a raw array into rows, or null when there is no array.
         *
         * Elements that are not maps, or that [row] turns into null, are left
         * out, and the result is then not [complete].
         */
        fun <Row> read(body: List<*>?, row: (Map<String, Any?>) -> Row?): RowByRow<Row>? {
            if (body == null) return null
            // The cast to Map is unchecked; keys are assumed to be strings without being verified.
            val rows = body.mapNotNull { (it as? Map<String, Any?>)?.let(row) }
            // Compares sizes only: any dropped element, whether not a map or rejected by row,
            // marks the result incomplete.
            return RowByRow(rows, complete = rows.size == body.size)
        }
    }
}
