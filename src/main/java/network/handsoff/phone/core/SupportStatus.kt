/*
 * Support report states, each paired with a lowercase, hyphenated raw string.
 */
package network.handsoff.phone.core

enum class SupportStatus(val raw: String) {
    Queued("queued"),
    Received("received"),
    SupportHasIt("support-has-it"),
}
