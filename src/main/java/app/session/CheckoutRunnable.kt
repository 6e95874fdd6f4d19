/*
 * Runs the checkout flow for the trial-expired screen in two steps. Kind 0 runs off the main
 * thread, POSTs the uid and selected plan as JSON to the create-checkout endpoint and posts the
 * outcome back through the activity's mainHandler. On success that outcome is a kind-1
 * CheckoutRunnable whose uid argument carries the checkout URL. Kind 1 runs on the main thread,
 * clears loading and opens that URL in a browser.
 */
package app.session

import android.content.Intent
import android.net.Uri
import com.example.allieplus.TrialExpiredActivity
import app.tasks.CallbackRunnable
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class CheckoutRunnable(private val activity: TrialExpiredActivity, private val uid: String, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val hx = activity.mainHandler
                try {
                    // The host comes from the allieplus.functions.host system property, falling
                    // back to the given default.
                    val url = URL(System.getProperty("allieplus.functions.host", "https://functions.example") + "/api/create-checkout")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.doOutput = true

                    val body = JSONObject().apply {
                        put("uid", uid)
                        put("plan", activity.selectedPlan)
                        put("successUrl", "allietvplus://success")
                        put("cancelUrl", "allietvplus://cancel")
                    }

                    connection.outputStream.use { output ->
                        output.write(body.toString().toByteArray(Charsets.UTF_8))
                    }

                    val responseCode = connection.responseCode
                    val responseText = if (responseCode in 200..299) {
                        connection.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        connection.errorStream.bufferedReader().use { it.readText() }
                    }

                    if (responseCode in 200..299) {
                        val response = JSONObject(responseText)
                        // The first key present wins: url, then checkoutUrl, then sessionUrl, else
                        // an empty string; for example {"sessionUrl":"s"} yields "s".
                        val url = response.optString("url", response.optString("checkoutUrl", response.optString("sessionUrl", "")))
                        hx.post(CheckoutRunnable(activity, url, 1))
                    } else {
                        hx.post(CheckoutErrorRunnable(activity, responseCode, responseText))
                    }
                } catch (e: Exception) {
                    // Network, I/O and JSON parsing errors all end here, including a 2xx body that
                    // is not valid JSON.
                    hx.post(CallbackRunnable(activity, e, 14))
                }
            }
            else -> {
                activity.setLoading(false)
                if (uid.isNotBlank()) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uid))
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        activity.showStatus("Error al abrir navegador: ${e.localizedMessage}")
                    }
                } else {
                    // A blank URL from step one lands here.
                    activity.showStatus("Respuesta inválida del servidor de pago.")
                }
            }
        }
    }
}
