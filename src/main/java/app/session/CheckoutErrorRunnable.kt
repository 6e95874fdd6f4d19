/*
 * Turns the activity's loading state off, then shows the status code and the response body; it
 * touches views, so it is posted to the main thread.
 */
package app.session

import com.example.allieplus.TrialExpiredActivity

/**
 * Shows a checkout request's HTTP error, with its status [code] and [body], on TrialExpiredActivity.
 */
class CheckoutErrorRunnable(@JvmField val activity: TrialExpiredActivity, @JvmField val code: Int, @JvmField val body: String) : Runnable {
    override fun run() {
        activity.setLoading(false)
        activity.showStatus("Error del servidor de pago ($code): $body")
    }
}
