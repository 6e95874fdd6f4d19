/*
 * Handles the registration screen's buttons: mode 0 validates the form and creates a Firebase
 * account, and any other mode closes the screen. On success the name, e-mail and phone go to
 * UserProfileCreator along with a mode 0 RegisterResultHandler as callback. Failures go to a
 * RegisterFailureListener holding the same handler.
 */
package app.session

import android.view.View
import androidx.core.app.f_2
import com.example.allieplus.RegisterActivity
import com.google.firebase.auth.FirebaseAuth

class RegisterClickListener(private val activity: RegisterActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // Create the account from the form fields
                val nameVal = activity.editName.text.toString().trim()
                val emailVal = activity.editEmail.text.toString().trim()
                val phoneVal = activity.editPhone.text.toString().trim()
                // Phone is read but optional; only name, e-mail and password must be non-blank.
                val passwordVal = activity.editPass.text.toString().trim()

                if (nameVal.isNotBlank() && emailVal.isNotBlank() && passwordVal.isNotBlank()) {
                    activity.setLoading(true)
                    activity.textStatus.visibility = View.GONE
                    
                    val fComp = RegisterResultHandler(activity, 0)
                    if (nameVal.isBlank() || emailVal.isBlank() || passwordVal.isBlank()) {
                        fComp.invoke(ErrorState("Por favor, completa los campos obligatorios."))
                        return
                    }

                    // Length is counted after trimming, e.g. " abc12 " becomes "abc12", five
                    // characters, and is refused before any network call; the ErrorState branch
                    // turns loading off.
                    if (passwordVal.length < 6) {
                        fComp.invoke(ErrorState("La contraseña debe tener al menos 6 caracteres."))
                        return
                    }

                    FirebaseAuth.getInstance().createUserWithEmailAndPassword(emailVal.trim(), passwordVal)
                        .addOnSuccessListener(f_2(UserProfileCreator(nameVal, emailVal, phoneVal, fComp), 21))
                        .addOnFailureListener(RegisterFailureListener(fComp, 0))
                } else {
                    // Loading was never switched on in this path, so only the message is shown.
                    activity.showStatus("Por favor, completa los campos obligatorios.")
                }
            }
            else -> {
                activity.finish()
            }
        }
    }
}
