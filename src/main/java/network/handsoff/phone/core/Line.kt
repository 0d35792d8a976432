/*
 * One display line: required text, plus optional detail, fix and action strings.
 */
package network.handsoff.phone.core

data class Line(
    val text: String,
    val detail: String? = null,
    val fix: String? = null,
    val action: String? = null,
)
