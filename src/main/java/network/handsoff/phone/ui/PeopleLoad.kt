package network.handsoff.phone.ui

/**
 * Load state of the people list, so an unloaded list is never shown as an
 * empty one.
 */
enum class PeopleLoad {
    /** Nothing has loaded yet. */
    LOADING,

    /** Loaded, and there is nobody in it. */
    EMPTY,

    /** Loaded, with people to list. */
    PEOPLE,
}
