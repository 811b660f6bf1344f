/*
 * Forwards text-to-speech playback events to the overlay service. Each event is logged under the
 * tag, and the status text is updated through service.main.post, because speech callbacks may
 * arrive off the main thread. Completion and error share one ending: restore runs first, then the
 * status line is set, then onDone runs, so the caller continues with its state already restored.
 */
package ru.melrotro.app.overlay

import android.speech.tts.UtteranceProgressListener
import android.util.Log

// UtteranceProgressListener для проигрывания: логирует события, в финале (готово или ошибка)
// восстанавливает состояние через restore и вызывает onDone.
class PlayTtsProgressListener(
    private val tag: String,
    private val preset: TranslatorAccessibilityService.TtsPreset,
    private val service: TranslatorAccessibilityService,
    private val restore: () -> Unit,
    private val onDone: () -> Unit
) : UtteranceProgressListener() {

    override fun onStart(utteranceId: String?) {
        Log.d("hf-tts", "onStart $tag preset=${preset.name}")
        service.main.post { service.updateDiag("играет…") }
    }

    override fun onDone(utteranceId: String?) {
        Log.d("hf-tts", "onDone $tag")
        service.main.post { restore(); service.updateDiag("готово ✓"); onDone() }
    }

    @Deprecated("deprecated")
    override fun onError(utteranceId: String?) {
        Log.d("hf-tts", "onError $tag")
        service.main.post { restore(); service.updateDiag("onError ✗"); onDone() }
    }
}
