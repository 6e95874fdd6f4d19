/*
 * Invoked as a no-argument function. The overlay becomes visible before the asynchronous release
 * starts, so the screen stays covered while it runs, and AccountCallback mode 1 receives the
 * outcome.
 */
package app.session

import android.view.View
import app.access.SubscriptionNavigator
import com.example.allieplus.AccountActivity

/**
 * AccountActivity's confirmed logout. The overlay shows while this device's slot is released;
 * AccountCallback mode 1 then opens login.
 */
class LogoutAction(@JvmField val activity: AccountActivity) : () -> Unit {
    override fun invoke() {
        activity.loadingOverlay.visibility = View.VISIBLE
        SubscriptionNavigator.navigate(activity, AccountCallback(activity, 1))
    }
}
