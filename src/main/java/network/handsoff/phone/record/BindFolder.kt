package network.handsoff.phone.record

import java.io.File

// Merges an open-call folder into an upload folder it has been bound to.
object BindFolder {

    /**
     * Only these trace names may already sit in a bound upload folder; anything else there means
     * it is not a fresh merge target.
     */
    private val TRACE = setOf(
        "trace.jsonl", "trace-owner.json", "trace-owner.json.tmp")

    // True when `to` is a directory holding only regular files that can sit beside `from`'s:
    // none may share a name with a file in `from`, and each must be a trace file or, when
    // midMerge is set, an audio file.
    fun accepts(to: File, from: File, midMerge: Boolean = false): Boolean {
        if (!to.isDirectory) return false
        // A source that cannot be listed counts as empty, so no name collides.
        val collides = (from.list() ?: emptyArray()).toSet()
        for (child in to.listFiles() ?: return false) {
            if (!child.isFile || collides.contains(child.name) ||
                (child.name !in TRACE && !(midMerge && child.name in RecordFiles.AUDIO))) return false
        }
        return true
    }

    // Moves every file of `from` into `to` and deletes the emptied source.
    // All-or-nothing: the first move that fails moves the already moved files back, in reverse
    // order, and reports failure.
    fun merge(
        from: File, to: File, move: (File, File) -> Boolean = { a, b -> a.renameTo(b) },
    ): Boolean {
        // record.open.json is moved last.
        val names = (from.list() ?: emptyArray()).sortedBy {
            // Sorting key puts the journal after every other file, so a folder missing it reads as
            // already merged.
            if (it == "record.open.json") 1 else 0
        }
        val moved = mutableListOf<String>()
        for (name in names) {
            if (move(File(from, name), File(to, name))) { moved.add(name); continue }
            // Rollback moves are not checked; a failing move back leaves that file in `to`.
            for (name in moved.asReversed()) move(File(to, name), File(from, name))
            return false
        }
        // Reached only after every move succeeded.
        from.delete()
        return true
    }
}
