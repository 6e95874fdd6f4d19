/*
 * Does the same job as LoginResultHandler for the registration screen: mode 0 handles the
 * account-creation outcome and mode 1 the access check that follows. An EmptyState in mode 0 shows
 * a trial-started toast and runs SubscriptionNavigator.checkAccess with a mode 1 handler; in mode
 * 1 it opens MainActivity. An expired trial opens TrialExpiredActivity and ends this screen, and
 * an error shows its message, with mode 1 also signing out.
 */
package app.session

import android.content.Intent
import android.widget.Toast
import app.access.SubscriptionNavigator
import com.example.allieplus.MainActivity
import com.example.allieplus.RegisterActivity
import com.example.allieplus.TrialExpiredActivity
import com.google.firebase.auth.FirebaseAuth

class RegisterResultHandler(private val activity: RegisterActivity, private val mode: Int) : Function1<AccessState, Unit> {
    override fun invoke(p1: AccessState) {
        when (mode) {
            0 -> {
                when (p1) {
                    is EmptyState -> {
                        Toast.makeText(activity, "¡Cuenta creada! Tu prueba de 24 horas está activa.", Toast.LENGTH_LONG).show()
                        // Loading stays on during the check; the mode 1 handler switches it off
                        // before branching.
                        SubscriptionNavigator.checkAccess(activity, RegisterResultHandler(activity, 1))
                    }
                    is TrialExpiredState -> {
                        activity.setLoading(false)
                        val intent = Intent(activity, TrialExpiredActivity::class.java)
                        intent.putExtra("extra_reason", p1.reason)
                        activity.startActivity(intent)
                        activity.finish()
                    }
                    is ErrorState -> {
                        activity.setLoading(false)
                        activity.showStatus(p1.message)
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
                        // Unlike mode 0, this intent carries no extra_reason.
                        val intent = Intent(activity, TrialExpiredActivity::class.java)
                        activity.startActivity(intent)
                        activity.finish()
                    }
                    is ErrorState -> {
                        // Signs out of the account just created, so a failed access check leaves
                        // no active session behind.
                        FirebaseAuth.getInstance().signOut()
                        activity.showStatus(p1.message)
                    }
                }
            }
        }
    }
}
