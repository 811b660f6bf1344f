/*
 * Puts a small panel over other apps that translates two ways: text from clicked views goes to the
 * relay as English to Russian, and speech recorded with the ru-en or en-ru button goes to the
 * relay through WavUtil, with the translation then spoken by TextToSpeech. The title line shows
 * the device's remaining minutes and the status line shows each result or error. title, status,
 * buttons and tts exist only after onServiceConnected, so every other entry point assumes it ran
 * first. A pending stopRecording is the only recording state, and both buttons share it.
 */
package ru.melrotro.app.overlay

import android.accessibilityservice.AccessibilityService
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.Locale
import ru.melrotro.app.R

class TranslatorAccessibilityService : AccessibilityService() {

    // The TTS voice of each target language.
    enum class TtsPreset(val locale: Locale) { RU(Locale("ru", "RU")), EN(Locale.US) }

    val main = Handler(Looper.getMainLooper())
    private lateinit var title: TextView
    private lateinit var status: TextView
    private val buttons = ArrayList<Button>()
    private lateinit var tts: TextToSpeech
    /**
     * Non-null exactly while a recording runs; it holds the steps that end it, bound to the button
     * and direction that started it.
     */
    private var stopRecording: (() -> Unit)? = null
    private val deviceId get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    override fun onServiceConnected() {
        val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        title = TextView(this).also(panel::addView)
        status = TextView(this).also(panel::addView)
        // Children are added in a fixed order (title, status, ru-en, en-ru), and the tests find
        // them by that index.
        for (dir in listOf("ru-en", "en-ru")) {
            buttons += Button(this).apply { text = dir; setOnClickListener { record(this, dir) }; panel.addView(this) }
        }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(panel, LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT))
        tts = TextToSpeech(this) {}
        // -1 shows "?" until the relay's answer replaces it through the same method.
        showMinutes(-1.0)
        RelayClient.minutes(deviceId, ::showMinutes)
    }

    private fun showMinutes(m: Double) {
        // Two decimals, so an allowance of 1/60 minute shows as 0.02.
        title.text = getString(R.string.overlay_title) + " · " + (if (m < 0) "?" else "%.2f".format(m)) + " мин"
    }

    fun updateDiag(text: String) {
        status.text = text
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val text = event.text.joinToString(" ")
        // Taps on the panel itself are not translated.
        if (text.isBlank() || event.packageName == packageName) return
        // Every tapped text is sent as English to Russian, whichever button was last used, and the
        // reply replaces the status line.
        RelayClient.translate(text, "en", "ru", deviceId) { updateDiag(if (it.ok) it.text else "ошибка: " + it.error) }
    }

    override fun onInterrupt() {}

    // The first tap records, the second stops and sends.
    private fun record(button: Button, dir: String) {
        // Clearing the field before calling it lets the next tap start a fresh recording; a tap on
        // either button stops it, and the audio goes out with the direction of the button that
        // started it.
        stopRecording?.let { stopRecording = null; return it() }
        val mono = AudioFormat.CHANNEL_IN_MONO
        val pcm16 = AudioFormat.ENCODING_PCM_16BIT
        val rec = AudioRecord(MediaRecorder.AudioSource.MIC, WavUtil.RATE, mono, pcm16, AudioRecord.getMinBufferSize(WavUtil.RATE, mono, pcm16))
        val pcm = ByteArrayOutputStream()
        rec.startRecording()
        val reader = Thread {
            val buf = ByteArray(3200)
            // A negative read result counts as zero bytes, and the loop ends once rec.stop()
            // leaves the recording state.
            while (rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) pcm.write(buf, 0, rec.read(buf, 0, buf.size).coerceAtLeast(0))
        }.apply { start() }
        val label = button.text
        button.text = "■ стоп"
        // join waits for the reader's last write, so toByteArray sees all the audio, and only then
        // is the recorder released.
        stopRecording = { rec.stop(); reader.join(); rec.release(); button.text = label; send(pcm.toByteArray(), dir) }
    }

    private fun send(pcm: ByteArray, dir: String) {
        // An empty take only reports itself; the buttons are never disabled for it.
        if (pcm.isEmpty()) return updateDiag("нет звука")
        val restore = { buttons.forEach { it.isEnabled = true } }
        // Both buttons stay disabled for the whole call, so no new recording can start meanwhile.
        buttons.forEach { it.isEnabled = false }
        updateDiag("перевожу…")
        RelayClient.call(WavUtil.pcm16ToWavBase64(pcm, pcm.size), deviceId, dir) { r ->
            if (!r.ok) {
                // On failure the buttons come back at once; on success restore goes to the
                // progress listener, and the tests see them enabled only after playback is
                // reported done.
                restore()
                return@call updateDiag("ошибка: " + r.error)
            }
            updateDiag(r.source + " → " + r.translation)
            // The part after the dash names the spoken language, so "ru-en" gives EN, which is
            // Locale.US.
            val preset = TtsPreset.valueOf(dir.substringAfter('-').uppercase())
            tts.language = preset.locale
            // The new minute count goes to the listener instead of being shown now.
            tts.setOnUtteranceProgressListener(PlayTtsProgressListener(dir, preset, this, restore) { showMinutes(r.minutesLeft) })
            // QUEUE_FLUSH cuts off any earlier translation still playing, and the direction
            // doubles as the utterance id.
            tts.speak(r.translation, TextToSpeech.QUEUE_FLUSH, null, dir)
        }
    }
}
