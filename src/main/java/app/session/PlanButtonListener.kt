/*
 * Maps plan buttons by index: 0 to 2 select the monthly, semiannual or annual plan, 3 starts
 * checkout for the signed-in user, and any other index runs SubscriptionNavigator.navigate with a
 * handler that sends the user to LoginActivity.
 */
package app.session

import android.view.View
import com.example.allieplus.TrialExpiredActivity
import com.google.firebase.auth.FirebaseAuth
import app.access.SubscriptionNavigator

class PlanButtonListener(private val activity: TrialExpiredActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (index) {
            0 -> activity.selectPlan("monthly")
            1 -> activity.selectPlan("semiannual")
            2 -> activity.selectPlan("annual")
            3 -> {
                val user = FirebaseAuth.getInstance().currentUser
                if (user == null) {
                    activity.showStatus("Sesión expirada. Por favor, inicia sesión nuevamente.")
                } else {
                    activity.setLoading(true)
                    activity.textStatus.visibility = View.GONE
                    
                    // Checkout does blocking HTTP, so it runs on a new thread rather than the main
                    // thread.
                    Thread(CheckoutRunnable(activity, user.uid, 0)).start()
                }
            }
            else -> SubscriptionNavigator.navigate(activity, AuthRedirectHandler(activity, 0))
        }
    }
}
