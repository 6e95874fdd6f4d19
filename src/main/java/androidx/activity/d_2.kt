package androidx.activity

import android.view.View
import app.access.SubscriptionNavigator
import app.session.AccountCallback
import com.example.allieplus.AccountActivity

/**
 * Kind 1: AccountActivity's confirmed logout. The overlay shows while this device's slot is
 * released; AccountCallback mode 1 then opens login.
 */
class d_2(@JvmField val target: Any, @JvmField val kind: Int) : () -> Unit {
    override fun invoke() {
        val activity = target as AccountActivity
        activity.loadingOverlay.visibility = View.VISIBLE
        SubscriptionNavigator.navigate(activity, AccountCallback(activity, 1))
    }
}
