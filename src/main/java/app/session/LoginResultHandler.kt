/*
 * Turns an AccessState into navigation on the login screen, in two stages chosen by mode. Mode 0
 * handles the sign-in result: EmptyState starts the subscription access check with a mode 1
 * handler as its callback, and an error shows its message. Mode 1 handles that check's result:
 * access opens MainActivity, an expired trial opens TrialExpiredActivity with the reason, and an
 * error signs the user out and shows the message.
 */
package app.session

import android.content.Intent
import android.view.View
import app.access.SubscriptionNavigator
import com.example.allieplus.LoginActivity
import com.example.allieplus.MainActivity
import com.example.allieplus.TrialExpiredActivity
import com.google.firebase.auth.FirebaseAuth

class LoginResultHandler(private val activity: LoginActivity, private val mode: Int) : Function1<AccessState, Unit> {
    override fun invoke(p1: AccessState) {
        when (mode) {
            0 -> {
                when (p1) {
                    is EmptyState -> {
                        // Keeps the loading state on while the access check runs; the mode 1
                        // handler ends it.
                        activity.setLoading(true)
                        activity.textStatus.visibility = View.GONE
                        SubscriptionNavigator.checkAccess(activity, LoginResultHandler(activity, 1))
                    }
                    is TrialExpiredState -> {
                    val intent = Intent(activity, TrialExpiredActivity::class.java)
                    intent.putExtra("extra_reason", p1.reason)
                    activity.startActivity(intent)
                    // Finishing the login screen takes it off the back stack, so Back does not
                    // return to it.
                    activity.finish()
                }
                is ErrorState -> {
                    activity.setLoading(false)
                    activity.textStatus.text = p1.message
                    activity.textStatus.visibility = View.VISIBLE
                }
                }
            }
            else -> {
                // Every mode 1 outcome ends the loading state, so it is done once before the
                // branch.
                activity.setLoading(false)
                when (p1) {
                    is EmptyState -> {
                        val intent = Intent(activity, MainActivity::class.java)
                        activity.startActivity(intent)
                        activity.finish()
                    }
                    is TrialExpiredState -> {
                    val intent = Intent(activity, TrialExpiredActivity::class.java)
                    intent.putExtra("extra_reason", p1.reason)
                    activity.startActivity(intent)
                    activity.finish()
                }
                is ErrorState -> {
                    // Signs out so a failed access check does not leave a Firebase session active
                    // while the login screen stays open.
                    FirebaseAuth.getInstance().signOut()
                    activity.textStatus.text = p1.message
                    activity.textStatus.visibility = View.VISIBLE
                }
                }
            }
        }
    }
}
