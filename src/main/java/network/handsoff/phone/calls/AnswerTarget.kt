/*
 * Receives one answered flag, true or false, through its single method.
 */
package network.handsoff.phone.calls

fun interface AnswerTarget {
    fun setAnswered(value: Boolean)
}
