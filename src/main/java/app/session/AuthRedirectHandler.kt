/*
 * Handles a result on the trial-expired screen: kind 0 always leaves for LoginActivity, while
 * other kinds read an AccessState and leave for MainActivity only when it is EmptyState.
 */
package app.session

import android.content.Intent
import com.example.allieplus.LoginActivity
import com.example.allieplus.MainActivity
import com.example.allieplus.TrialExpiredActivity

class AuthRedirectHandler(private val activity: TrialExpiredActivity, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        if (kind == 0) {
            // The value is only checked by this cast, which throws if anything but a Boolean
            // arrives.
            p1 as Boolean
            val intent = Intent(activity, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back cannot return to the
            // trial screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
            activity.finish()
        } else {
            val access = p1 as AccessState
            // Only EmptyState navigates; any other result keeps the user on this screen.
            if (access is EmptyState) {
                val intent = Intent(activity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }
}
