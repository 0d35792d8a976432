/*
 * States of an edition page: loading, showing an Edition, or withdrawn, unconfirmed or failed,
 * each with a Line.
 */
package network.handsoff.phone.calls

import network.handsoff.phone.core.Line

sealed class EditionPage {
    object Loading : EditionPage()

    data class Withdrawn(val line: Line) : EditionPage()

    data class Shown(val edition: Edition) : EditionPage()

    data class Unconfirmed(val line: Line) : EditionPage()

    data class Failed(val line: Line) : EditionPage()
}
