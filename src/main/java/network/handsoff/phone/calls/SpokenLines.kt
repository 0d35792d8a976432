/*
 * Creates a fresh speech engine for each line and waits for it inside a cancellable coroutine.
 * Once the engine reports its status, the callback sets voice-communication speech attributes,
 * installs a progress listener and queues the line. Completion, any error, a refused queue or a
 * thrown exception all go through finish. Cancellation stops and shuts down whatever engine is
 * still held.
 */
package network.handsoff.phone.calls

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

// Speaks a line and answers only once it has finished. The engine is always
// torn down, on every path.
internal class SpokenLines(
    private val context: Context,
    private val log: (String) -> Unit = {},
) : Announcer {
    // Returns true only when the line finished.
    override suspend fun say(line: String): Boolean =
        suspendCancellableCoroutine { cont ->
            var tts: TextToSpeech? = null
            // A new identifier for this line, passed with it to speak.
            val id = UUID.randomUUID().toString()
            // Every exit shuts the engine down and answers the caller once.
            fun finish(ok: Boolean) {
                val engine = tts
                // Clearing tts first means a later finish or the cancellation handler finds
                // nothing left to shut down.
                tts = null
                runCatching { engine?.shutdown() }
                // Only the first exit resumes the caller; later calls, or ones after cancellation,
                // find the continuation inactive.
                if (cont.isActive) cont.resume(ok)
            }
            try {
                tts = TextToSpeech(context.applicationContext) { status ->
                    val engine = tts
                    // If this callback runs before the constructor's result lands in tts, engine
                    // is still null and the line counts as failed.
                    if (status != TextToSpeech.SUCCESS || engine == null) {
                        log("spoken line: no speech engine (status $status)")
                        finish(false)
                        return@TextToSpeech
                    }
                    try {
                        engine.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) = Unit
                            override fun onDone(utteranceId: String?) = finish(true)
                            @Deprecated("Deprecated in Java")
                            override fun onError(utteranceId: String?) = finish(false)
                            override fun onError(utteranceId: String?, errorCode: Int) {
                                log("spoken line: error $errorCode")
                                finish(false)
                            }
                        })
                        // QUEUE_FLUSH drops anything already queued; SUCCESS here means only that
                        // the line was queued, and the outcome arrives through the listener.
                        val queued = engine.speak(line, TextToSpeech.QUEUE_FLUSH, null, id)
                        if (queued != TextToSpeech.SUCCESS) {
                            log("spoken line: the engine refused it")
                            finish(false)
                        }
                    } catch (problem: Exception) {
                        // Any failure while setting up ends the line unspoken.
                        log("spoken line: ${problem.javaClass.simpleName}")
                        finish(false)
                    }
                }
            } catch (problem: Exception) {
                log("spoken line: ${problem.javaClass.simpleName}")
                finish(false)
            }
            // Unlike finish, cancellation also stops speech that may still be playing.
            cont.invokeOnCancellation {
                runCatching { tts?.stop() }
                runCatching { tts?.shutdown() }
                tts = null
            }
        }
}
