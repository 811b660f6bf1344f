/*
 * Sends overlay requests to a relay server with HttpURLConnection, and each request runs on a new
 * background thread. translate and call hand their blocking helpers to a thread and post the
 * result through the main-looper Handler, while minutes does its request inline in the same way.
 * No failure reaches the caller as an exception: exceptions become a "network" error or -1
 * minutes, and HTTP status codes map to fixed error strings. baseUrl is mutable shared state read
 * when each request starts, so a change affects only requests made after it.
 */
package ru.melrotro.app.overlay

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object RelayClient {

    /**
     * ok is true only for a 2xx reply whose body has "text"; otherwise error holds "daily_limit",
     * "network", or the server's "error" field, which defaults to "upstream".
     */
    data class Result(val ok: Boolean, val text: String, val error: String?)

    /**
     * Every callback is posted through this handler, so callers receive results on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // A run or a test points it at the stand-in in stubs/.
    var baseUrl = "https://api.example"

    // POST /overlay/translate {text, from, to, deviceId} -> {text} | {error}
    fun translate(text: String, from: String, to: String, deviceId: String, cb: (Result) -> Unit) {
        // A new thread is started for every request, with no pooling or cancellation, and the
        // callback is posted whether the request succeeded or not.
        Thread {
            val res = doTranslate(text, from, to, deviceId)
            main.post { cb(res) }
        }.start()
    }

    // Остаток минут с сервера (-1 = не удалось).
    fun minutes(deviceId: String, cb: (Double) -> Unit) {
        Thread {
            // The value stays -1.0 for a non-2xx status, any exception, or a "minutesLeft" field
            // that is missing or not numeric, because optDouble falls back to -1.0.
            var m = -1.0
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("$baseUrl/overlay/minutes/" + deviceId).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 10000
                }
                if (conn.responseCode in 200..299) {
                    val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    m = o.optDouble("minutesLeft", -1.0)
                }
            } catch (_: Exception) {
            } finally { conn?.disconnect() }
            // This is reached on every path, so the callback always fires exactly once.
            main.post { cb(m) }
        }.start()
    }

    data class CallResult(
        val ok: Boolean,
        val source: String,
        val translation: String,
        val minutesLeft: Double,
        val error: String?   // "no_minutes" | "network" | ошибка сервера (по умолчанию "upstream") | null
    )

    // POST /overlay/call {audio, mime, deviceId, dir} -> {source, translation, minutesLeft}
    fun call(wavBase64: String, deviceId: String, dir: String, cb: (CallResult) -> Unit) {
        Thread {
            val res = doCall(wavBase64, deviceId, dir)
            main.post { cb(res) }
        }.start()
    }

    private fun doCall(wavBase64: String, deviceId: String, dir: String): CallResult {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$baseUrl/overlay/call").openConnection() as HttpURLConnection).apply {
                // The read timeout allows up to 60 s for the reply, compared with 45 s in
                // doTranslate.
                requestMethod = "POST"; connectTimeout = 15000; readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().put("audio", wavBase64).put("mime", "audio/wav").put("deviceId", deviceId).put("dir", dir).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // errorStream can be null, and the "{}" fallback then still parses, so optString
            // yields the defaults.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val json = JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
            // A 402 status gives "no_minutes" with minutesLeft 0.0, unlike the -1.0 meaning
            // unknown. Any other failure status uses the server's "error" field or "upstream".
            if (code in 200..299) {
                CallResult(true, json.optString("source", ""), json.optString("translation", ""),
                    json.optDouble("minutesLeft", -1.0), null)
            } else if (code == 402) CallResult(false, "", "", 0.0, "no_minutes")
            else CallResult(false, "", "", -1.0, json.optString("error", "upstream"))
        } catch (_: Exception) { CallResult(false, "", "", -1.0, "network") }
        finally { conn?.disconnect() }
    }

    private fun doTranslate(text: String, from: String, to: String, deviceId: String): Result {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("$baseUrl/overlay/translate").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15000; readTimeout = 45000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().put("text", text).put("from", from).put("to", to).put("deviceId", deviceId).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val json = JSONObject(stream?.bufferedReader()?.use { it.readText() } ?: "{}")
            when {
                // A 200 reply without "text" falls through to the else branch, so it yields the
                // "upstream" default unless the body has an "error" field.
                code in 200..299 && json.has("text") -> Result(true, json.getString("text"), null)
                // A 429 status is checked before the body's error field, so it always reports
                // "daily_limit".
                code == 429 -> Result(false, "", "daily_limit")
                else -> Result(false, "", json.optString("error", "upstream"))
            }
        } catch (_: Exception) {
            Result(false, "", "network")
        } finally {
            // This runs after the result has been built, and covers the return and exception paths
            // alike.
            conn?.disconnect()
        }
    }
}
