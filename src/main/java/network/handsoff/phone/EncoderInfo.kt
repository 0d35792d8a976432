package network.handsoff.phone

import android.content.pm.PackageManager
import android.media.MediaCodec
import android.os.Build

/**
 * Which encoder a call ended up on. Every open gets logged, softwareOnly included, together
 * with the software codec module's version.
 *
 * This changes no encoding decision. It sees the choice and admits what it is.
 */
object EncoderInfo {
    /**
     * The module's version is read by package name, so a rename there makes every lookup fail.
     */
    private const val SW_CODEC_PACKAGE = "com.google.android.media.swcodec"

    /** The software codec module's version, once read. */
    @Volatile
    var module: Long? = null
        private set

    /** The line for the last measured open, in lab-log format. */
    @Volatile
    var opened: String? = null
        private set

    /** Reads the module version; a failed lookup leaves the previous value in place. */
    fun readModule(packages: PackageManager) {
        try {
            // MATCH_APEX is needed because the software codec ships as an APEX module, not an
            // ordinary app.
            module = packages.getPackageInfo(SW_CODEC_PACKAGE, PackageManager.MATCH_APEX).longVersionCode
        } catch (e: Exception) {
        }
    }

    /**
     * Records the codec just opened. [Build.MODEL] and the SDK are stamped onto the line; a
     * failure leaves the previous line in place.
     */
    fun saw(codec: MediaCodec) {
        // Recording is diagnostic only, so any failure here must not break opening the codec.
        try {
            opened =
                codec
                    .codecInfo
                    .let { info -> line(codec.name, info.isSoftwareOnly, info.isVendor, module, Build.MODEL, Build.VERSION.SDK_INT) }
        } catch (e: Exception) {
        }
    }

    /** Renders one lab-log line; whitespace in the name and model becomes underscores. */
    fun line(
        name: String,
        softwareOnly: Boolean,
        vendor: Boolean,
        module: Long?,
        model: String,
        sdk: Int,
    ): String = "encoder name=${name.whitespace()} softwareOnly=$softwareOnly vendor=$vendor module=${module ?: "unknown"} model=${model.whitespace()} sdk=$sdk"

    /** A device model may contain a space; a log line in which one can shift the columns is worthless. */
    private val SPACES = Regex("\\s+")

    /**
     * For example "Pixel 8 Pro" becomes "Pixel_8_Pro", which keeps one token per key=value column.
     */
    private fun String.whitespace(): String = replace(SPACES, "_")
}
