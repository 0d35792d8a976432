/*
 * A bare exception with no message or data; only its type distinguishes it.
 */
package network.handsoff.phone.calls

internal class SupportRefused : Exception()
