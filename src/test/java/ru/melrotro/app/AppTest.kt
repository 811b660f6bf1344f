/*
 * Drives the overlay service and the main activity under Robolectric, against a local relay that
 * gives a device one second of speech and one text translation. Each test gets its own service and
 * relay, and the relay is stopped after the test. Overlay tests must call connect first: it points
 * the client at the relay, builds the panel and waits for the minutes reply. await runs
 * main-looper tasks and sleeps while the looper is idle, so replies from other threads can be
 * posted and handled.
 */
package ru.melrotro.app

import android.accessibilityservice.AccessibilityService
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.*
import android.view.accessibility.AccessibilityEvent
import android.webkit.WebResourceRequest
import android.widget.TextView
import java.lang.reflect.Proxy
import java.util.Locale
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import ru.melrotro.app.overlay.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    val service = Robolectric.setupService(TranslatorAccessibilityService::class.java)
    // Port 0 lets the system pick a free port, which connect reads back.
    val relay = RelayServer.start(0, 1 / 60.0, 1) // a device gets one second and one translation a day
    lateinit var panel: ViewGroup // title, status, ru-en, en-ru

    @After fun stop() = relay.stop(0)

    /** Runs the main thread's tasks one at a time until done holds. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            // Fails the test if the condition is still false after ten seconds.
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).run { if (isIdle) Thread.sleep(10) else runOneTask() }
        }
    }

    fun connect() {
        RelayClient.baseUrl = "http://127.0.0.1:${relay.address.port}"
        // onServiceConnected is protected, so it is reached through reflection; the call still
        // dispatches to the service's override.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // The panel is the only view the service adds to the window manager.
        panel = (shadowOf(service.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views[0] as ViewGroup
        // The title keeps its "?" until the relay's minute count has been shown.
        await { "?" !in text(0) }
    }

    fun text(view: Int) = (panel.getChildAt(view) as TextView).text.toString()
    fun enabled() = panel.getChildAt(2).isEnabled && panel.getChildAt(3).isEnabled
    // The event has no package name, so the service's own-package check lets it through.
    fun tap(text: String) = service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { this.text += text })

    /** Records one second of speech with the ru-en button. */
    fun recordCall() {
        // The relay answering "1.0 s" for this take means 32000 bytes of 16-bit mono make one
        // second.
        var left = 32000
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // After left reaches zero every read returns 0, so the reader loops without adding
            // bytes until the second click.
            override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean) = minOf(size, left).also { left -= it }
        })
        panel.getChildAt(2).performClick()
        assertEquals("■ стоп", text(2))
        // The reader thread drains the source; stopping earlier would send less than a second.
        while (left > 0) Thread.sleep(10)
        panel.getChildAt(2).performClick()
    }

    @Test fun launchLoadsBundledApp() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview"; versionName = "130.0.0.0" })
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge
        assertEquals("https://localhost", shadowOf(bridge.webView).lastLoadedUrl)
        // The WebView's request for it gets assets/public/index.html.
        val get = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse("https://localhost/") else if (m.name == "getRequestHeaders") mapOf<String, String>() else false
        } as WebResourceRequest
        // The proxy answers only getUrl and getRequestHeaders, and every other method returns
        // false.
        assertTrue(String(bridge.localServer.shouldInterceptRequest(get).data.readAllBytes()).contains("<h1>Melrotro</h1>"))
    }

    @Test fun overlayShowsMinutes() {
        connect()
        // The relay's allowance of 1/60 minute is rounded to two decimals.
        assertEquals("Переводчик · 0.02 мин", text(0))
    }

    @Test fun tappedTextIsTranslated() {
        connect()
        tap(" ")
        // Gives a request time to come back had the blank tap sent one; the status must still be
        // empty.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", text(1))
        tap("hello")
        await { text(1) == "[en→ru] hello" }
        // A second translation passes the daily limit of one, so the relay answers with an error.
        tap("again")
        await { text(1) == "ошибка: daily_limit" }
        // With the relay stopped the request cannot connect, and the client reports a network
        // error.
        relay.stop(0)
        tap("hi")
        await { text(1) == "ошибка: network" }
    }

    @Test fun recordedCallIsTranslatedAndSpoken() {
        connect()
        recordCall()
        // Both buttons are disabled as soon as the recording is sent.
        assertFalse(enabled())
        await { text(1) == "1.0 s of speech → [ru-en] 1.0 s of speech" }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("[ru-en] 1.0 s of speech", tts.lastSpokenText)
        // The ru-en direction makes English the spoken language.
        assertEquals(Locale.US, tts.currentLanguage)
        await { text(1) == "играет…" }
        await { text(1) == "готово ✓" }
        assertTrue(enabled())
        // The one-second call used the whole 1/60-minute allowance.
        assertEquals("Переводчик · 0.00 мин", text(0))
        recordCall()
        // With no minutes left the call fails, and the buttons come back without any playback.
        await { text(1) == "ошибка: no_minutes" }
        assertTrue(enabled())
    }
}
