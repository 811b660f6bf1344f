/*
 * Wraps 16-bit mono PCM at 16 kHz in a 44-byte little-endian WAV header and returns the result as
 * single-line Base64.
 */
package ru.melrotro.app.overlay

import android.util.Base64
import java.io.ByteArrayOutputStream

/** PCM16LE 16kHz моно -> WAV в base64. */
object WavUtil {
    const val RATE = 16000

    fun pcm16ToWavBase64(pcm: ByteArray, len: Int): String {
        val out = ByteArrayOutputStream(len + 44)
        // The RIFF size is len + 36: the whole file minus the 8-byte "RIFF" tag and size field.
        out.write("RIFF".toByteArray()); writeInt32(out, len + 36); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); writeInt32(out, 16); writeInt16(out, 1); writeInt16(out, 1)
        // Byte rate is 16000 × 2 = 32000; block align is 2 bytes per mono sample.
        writeInt32(out, RATE); writeInt32(out, RATE * 2); writeInt16(out, 2); writeInt16(out, 16)
        // Only the first len bytes of pcm are copied.
        out.write("data".toByteArray()); writeInt32(out, len); out.write(pcm, 0, len)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun writeInt32(o: ByteArrayOutputStream, v: Int) {
        o.write(v and 0xff); o.write((v shr 8) and 0xff); o.write((v shr 16) and 0xff); o.write((v shr 24) and 0xff)
    }
    private fun writeInt16(o: ByteArrayOutputStream, v: Int) {
        o.write(v and 0xff); o.write((v shr 8) and 0xff)
    }
}
