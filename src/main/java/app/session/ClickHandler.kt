/*
 * One View.OnClickListener class serves several screens by pairing a target object with a kind
 * code; onClick casts the target and acts on it. The reset path reads the e-mail from
 * ForgotPasswordActivity, checks it locally and then starts an asynchronous Firebase Auth request.
 * The request's listeners later update the status text and the loading state. Closing the
 * announcement dialog also resets the shared AnnouncementDialogs fields.
 */
package app.session

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import com.example.allieplus.AccountActivity
import com.example.allieplus.ForgotPasswordActivity
import com.example.allieplus.MainActivity
import com.google.firebase.auth.FirebaseAuth
import androidx.appcompat.app.AlertDialog
import kotlin.text.isBlank
import kotlin.text.trim

/**
 * kind picks the action: 0 closes an AlertDialog, 1 closes the announcement dialog, 2 sends a
 * password reset, anything else opens the account screen. target must be the matching type, or the
 * cast throws ClassCastException.
 */
internal class ClickHandler(private val target: Any, private val kind: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (kind) {
                0 -> (target as AlertDialog).dismiss()
                // After dismissal, AnnouncementDialogs no longer refers to the closed dialog and
                // its stored message is reset to empty.
                1 -> (target as Dialog).dismiss().also { AnnouncementDialogs.dialog = null; AnnouncementDialogs.message = "" }
                2 -> {
                    val activity = target as ForgotPasswordActivity
                    val email = activity.editEmail.text.toString().trim()
            
                    // The check runs after trim, so input of only spaces shows the error without
                    // calling Firebase, and setLoading(false) clears any loading state.
                    if (email.isBlank()) {
                        activity.textStatus.visibility = View.VISIBLE
                        activity.textStatus.text = "Por favor, ingresa tu correo."
                        activity.textStatus.setTextColor(Color.parseColor("#FF453A"))
                        activity.setLoading(false)
                    } else {
                        val auth = FirebaseAuth.getInstance()
                        auth.sendPasswordResetEmail(email)
                            .addOnSuccessListener {
                                activity.setLoading(false)
                                activity.textStatus.visibility = View.VISIBLE
                                activity.textStatus.text = "Enlace de recuperación enviado. Revisa tu bandeja."
                                activity.textStatus.setTextColor(Color.parseColor("#30D158"))
                            }
                            .addOnFailureListener { e ->
                                activity.setLoading(false)
                                activity.textStatus.visibility = View.VISIBLE
                                // The Firebase exception's own message is appended so the user
                                // sees the cause of the failure.
                                activity.textStatus.text = "Error: ${e.localizedMessage}"
                                activity.textStatus.setTextColor(Color.parseColor("#FF453A"))
            }
                        // These lines run as soon as the request is queued, before either listener
                        // fires, so the spinner shows and old status text is hidden while waiting.
                        activity.setLoading(true)
                        activity.textStatus.visibility = View.GONE
                    }
                }
                else -> run {
                    // Opens the account screen
                    val context = target as MainActivity
                    // Any kind other than 0, 1 or 2 reaches this branch and opens AccountActivity
                    // from MainActivity.
                    val intent = Intent(context, AccountActivity::class.java)
                    context.startActivity(intent)
                }
            }
        }
    }
