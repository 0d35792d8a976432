package network.handsoff.phone.record

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Seam between the uploader and the transport carrying the bytes.
 *
 * Defaults throw (or answer "nothing"), so a transport only implements what it serves,
 * and one that never implements a door cannot pretend to have answered it.
 */
interface UploadTransport {
    /**
     * Declared without a default, so every transport must carry bytes even if it answers nothing
     * else.
     */
    @Throws(IOException::class, UploadError.Held::class)
    fun put(callId: String, personId: String, file: String, contentRange: String?, sha256: String?, body: ByteArray): UploadReply

    /**
     * The seam by which a piece reaches this transport. The default reads the piece's
     * bytes from [file] and hands them to [put].
     */
    @Throws(IOException::class, UploadError.Held::class)
    fun putPiece(
        callId: String, personId: String,
        file: File, from: Long, until: Long, size: Long, sha256: String,
    ): UploadReply {
        // The piece length must fit in an Int; for example, from 0 until 1048576 gives a 1 MiB
        // buffer. readFully throws an EOFException if the file is shorter than until.
        val body = ByteArray((until - from).toInt())
        java.io.RandomAccessFile(file, "r").use { it.seek(from); it.readFully(body) }
        // Only the file's name is sent, not its path; the range string comes from PiecePlan so it
        // uses the same from, until and size as the bytes read.
        return put(
            callId, personId, file.name,
            PiecePlan.contentRange(from, until, size), sha256, body,
        )
    }

    /** The server's record of a call's pieces; the default cannot ask. */
    @Throws(IOException::class)
    fun pieces(callId: String): UploadAttribution.CallPieces? = throw IOException("this transport cannot ask")

    /** The server's per-file record for this call; the default cannot ask. */
    @Throws(IOException::class, UploadError.Held::class)
    fun archived(callId: String, personId: String): ArchiveReply = throw IOException("this transport cannot ask")

    /** The account the upload would go out as; null when it is not known. */
    fun captureIdentity(): Any? = null

    /** The server's membership verdict for one call; the default answers 0. */
    @Throws(IOException::class)
    fun captureMembership(callId: String, account: String): Int = 0

    /**
     * The capture-layer agreement, or `null` when the transport provides none.
     */
    @Throws(IOException::class)
    fun captureAgreement(account: String, peer: String, owner: String): CaptureUploadGate.Lease? = null
}
