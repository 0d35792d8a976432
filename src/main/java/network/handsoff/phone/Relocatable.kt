package network.handsoff.phone

import java.io.File

/**
 * Something whose backing storage can be moved to another [File].
 */
interface Relocatable {
    /**
     * Moves backing storage to the given file.
     */
    fun relocate(file: File)
}
