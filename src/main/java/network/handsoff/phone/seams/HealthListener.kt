/*
 * Callback interface whose single method receives a RecordingHealth value.
 */
package network.handsoff.phone.seams

interface HealthListener { fun changed(health: RecordingHealth) }
