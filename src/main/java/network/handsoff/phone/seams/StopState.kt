/*
 * Three stop outcomes: pending, saved, or unsaved while retries continue.
 */
package network.handsoff.phone.seams

enum class StopState { PENDING, SAVED, UNSAVED_RETRYING }
