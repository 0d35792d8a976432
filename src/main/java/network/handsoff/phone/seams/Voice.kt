/*
 * Labels the two sides of a call, used in RecordingHealth's voice sets.
 */
package network.handsoff.phone.seams

enum class Voice { ME, THEM }
