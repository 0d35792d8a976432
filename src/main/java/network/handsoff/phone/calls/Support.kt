/*
 * True only for a No light whose reason is anything but NotAtEar.
 */
package network.handsoff.phone.calls

import network.handsoff.phone.core.Light
import network.handsoff.phone.core.Reason

fun lightTroubles(l: Light): Boolean = l is Light.No && l.reason !is Reason.NotAtEar
