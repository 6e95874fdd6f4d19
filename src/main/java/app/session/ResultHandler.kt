/*
 * Routes one result value to a screen, with kind choosing both the target type and the action.
 * Kind 0 follows a sign-in AuthResult, kind 1 opens a Channel in PlayerActivity, kind 2 reacts to
 * a password-reset AccessState, kind 3 sends MainActivity to the trial screen, and any other kind
 * routes the splash screen by access state.
 */
package app.session

import android.content.Intent
import android.widget.Toast
import com.example.allieplus.ForgotPasswordActivity
import com.example.allieplus.LoginActivity
import com.example.allieplus.MainActivity
import com.example.allieplus.PlayerActivity
import com.example.allieplus.SplashActivity
import com.example.allieplus.TrialExpiredActivity
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import app.listeners.FailureListener

class ResultHandler(private val target: Any, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val h = target as LoginResultHandler
                val user = (p1 as AuthResult).user
                // A result without a user reports an ErrorState instead of requesting
                // verification.
                if (user != null) {
                    // The verification send is not awaited, so EmptyState.instance is reported at once and
                    // only a failure is handled separately.
                    user.sendEmailVerification().addOnFailureListener(FailureListener(5))
                    h.invoke(EmptyState.instance)
                } else h.invoke(ErrorState("Usuario no encontrado."))
            }
            1 -> {
                val d = target as ChannelListFragment
                val channel = p1 as Channel
                val intent = android.content.Intent(d.activity, PlayerActivity::class.java)
                intent.putExtra("extra_stream_url", channel.streamUrl)
                intent.putExtra("extra_channel_name", channel.name)
                d.startActivity(intent)
            }
            2 -> {
                val activity = target as ForgotPasswordActivity
                val result = p1 as AccessState
                when (result) {
                    is EmptyState -> {
                        Toast.makeText(activity, "Se ha enviado un correo electrónico para restablecer la contraseña.", Toast.LENGTH_LONG).show()
                        activity.startActivity(Intent(activity, LoginActivity::class.java))
                        activity.finish()
                    }
                    is TrialExpiredState -> activity.setLoading(false)
                    is ErrorState -> {
                        activity.setLoading(false)
                        activity.textStatus.text = result.message
                        activity.textStatus.visibility = android.view.View.VISIBLE
                    }
                }
            }
            3 -> {
                val activity = target as MainActivity
                val access = p1 as AccessState
                // Only TrialExpiredState acts here; any other state leaves MainActivity running as
                // it is.
                if (access is TrialExpiredState) {
                    val intent = Intent(activity, TrialExpiredActivity::class.java)
                    // Clearing the task keeps Back from returning to MainActivity after access has
                    // lapsed.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(intent)
                    activity.finish()
                }
            }
            else -> {
                val activity = target as SplashActivity
                val result = p1 as AccessState
                // Loading is cleared before the branch, so it is off in every outcome.
                activity.setLoading(false)
                when (result) {
                    is EmptyState -> {
                        activity.startActivity(Intent(activity, MainActivity::class.java))
                        activity.finish()
                    }
                    is TrialExpiredState -> {
                        // Unlike the MainActivity path, no task flags are set here; finish alone
                        // removes the splash screen.
                        val intent = Intent(activity, TrialExpiredActivity::class.java)
                        // The reason from TrialExpiredState travels as the extra_reason extra.
                        intent.putExtra("extra_reason", result.reason)
                        activity.startActivity(intent)
                        activity.finish()
                    }
                    is ErrorState -> {
                        // An error signs the user out before going to LoginActivity, so the login
                        // screen starts without a current user.
                        FirebaseAuth.getInstance().signOut()
                        activity.textStatus.text = result.message
                        activity.textStatus.visibility = android.view.View.VISIBLE
                        activity.startActivity(Intent(activity, LoginActivity::class.java))
                        activity.finish()
                    }
                }
            }
        }
    }
}
