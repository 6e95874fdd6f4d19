package androidx.media3.common.util

import com.example.allieplus.TrialExpiredActivity

/**
 * Shows a checkout request's HTTP error, with its status [code] and [body], on TrialExpiredActivity.
 */
class c_2(@JvmField val target: Any, @JvmField val code: Int, @JvmField val kind: Int, @JvmField val body: String) : Runnable {
    override fun run() {
        val activity = target as TrialExpiredActivity
        activity.setLoading(false)
        activity.showStatus("Error del servidor de pago ($code): $body")
    }
}
