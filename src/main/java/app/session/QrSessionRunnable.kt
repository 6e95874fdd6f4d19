/*
 * Runnable with two jobs chosen by mode: 0 asks LoginActivity to start QR generation, and any
 * other value does blocking HTTP work itself, so it must run off the main thread. It POSTs the
 * device model to a QR-init endpoint, reads sessionId and qrUrl from the JSON reply, draws the
 * link as a 500 by 500 black-and-white bitmap and posts the result to the activity's main handler.
 * Non-2xx replies and exceptions are posted to other runnables, so the activity hears of each
 * outcome on the main thread.
 */
package app.session

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import androidx.media3.common.util.e_2
import app.qr.QrUtils
import app.tasks.CallbackRunnable
import com.example.allieplus.LoginActivity
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class QrSessionRunnable(private val activity: LoginActivity, private val mode: Int) : Runnable {

    override fun run() {
        when (mode) {
            0 -> {
                activity.startQrGeneration()
            }
            else -> {
                // Requests a new QR login session and renders its link as a QR bitmap
                val currentHandler = activity.mainHandler
                try {
                    // The host is read from a JVM system property, with a fallback when the
                    // property is unset.
                    val urlStr = System.getProperty("allieplus.functions.host", "https://functions.example") + "/api/auth/qr/init"
                    val url = URL(urlStr)
                    val conn = url.openConnection() as HttpURLConnection

                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    // Twelve-second connect and read timeouts; a timeout throws and is handled by
                    // the outer catch.
                    conn.connectTimeout = 12000
                    conn.readTimeout = 12000
                    conn.doOutput = true

                    val jsonReq = JSONObject()
                    jsonReq.put("deviceName", Build.MODEL ?: "Android TV")

                    conn.outputStream.use { os ->
                        os.write(jsonReq.toString().toByteArray(Charsets.UTF_8))
                    }

                    val responseCode = conn.responseCode
                    // For non-2xx codes the body is read from errorStream, since
                    // HttpURLConnection's inputStream throws for error codes.
                    val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
                    val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
                    val responseBody = reader.use { it.readText() }

                    if (responseCode in 200..299) {
                        val responseJson = JSONObject(responseBody)
                        val sessionIdVal = responseJson.optString("sessionId", "")
                        // A missing or blank qrUrl falls back to a link built from sessionId, e.g.
                        // session abc gives a link ending in ?session=abc.
                        val qrUrlVal = responseJson.optString("qrUrl", "").ifBlank {
                            "https://tv-link.example/vinculaciontv.html?session=$sessionIdVal"
                        }

                        var qrBitmap: Bitmap? = null
                        // A failed encoding only leaves qrBitmap null; the session ID is still
                        // posted below.
                        try {
                            val bitMatrix = QrUtils.encode(qrUrlVal)
                            val squareSize = 500
                            // RGB_565 is enough here because only black and white pixels are
                            // written.
                            val bitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.RGB_565)
                            for (x in 0 until squareSize) {
                                for (y in 0 until squareSize) {
                                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                                }
                            }
                            qrBitmap = bitmap
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        currentHandler.post(e_2(activity, qrBitmap, sessionIdVal, 11))
                    } else {
                        // The HTTP status code is passed on with the activity for error reporting.
                        currentHandler.post(LoginErrorRunnable(activity, responseCode))
                    }
                } catch (e: Exception) {
                    currentHandler.post(CallbackRunnable(activity, e, 13))
                }
            }
        }
    }
}
