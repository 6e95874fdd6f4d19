/*
 * Sends a password-reset email to the address typed in. It picks the layout by TV mode and rejects
 * an empty trimmed address with a field error. While the request runs, setLoading disables the
 * input and the button so that no second request can start. The outcome is written to textStatus.
 */
package com.example.allieplus

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import base.BaseActivity

class ForgotPasswordActivity : BaseActivity() {

    lateinit var editEmail: EditText
    lateinit var btn_restablecer_pass: Button
    lateinit var progressBar: ProgressBar
    lateinit var textStatus: TextView

    /**
     * The progress bar is shown only while loading, and the input and button are enabled only when
     * it is not.
     */
    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btn_restablecer_pass.isEnabled = !loading
        editEmail.isEnabled = !loading
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiModeManager = getSystemService(UI_MODE_SERVICE) as android.app.UiModeManager
        if (uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            setContentView(R.layout.activity_forgot_pass_tv)
        } else {
            setContentView(R.layout.activity_forgot_pass)
        }

        editEmail = findViewById(R.id.edit_email_forgot_pass)
        btn_restablecer_pass = findViewById(R.id.btn_restablecer_pass)
        progressBar = findViewById(R.id.progress_bar)
        textStatus = findViewById(R.id.text_status)

        btn_restablecer_pass.setOnClickListener {
            val email = editEmail.text.toString().trim()

            // Only emptiness is checked here. A malformed address is left for the reset request to
            // reject.
            if (email.isEmpty()) {
                editEmail.error = "Ingresá tu email"
                return@setOnClickListener
            }

            setLoading(true)
            FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                .addOnCompleteListener { task ->
                    setLoading(false)
                    if (task.isSuccessful) {
                        textStatus.text = "Email enviado correctamente 💌. Revisá tu casilla para restablecer tu contraseña."
                    } else {
                        textStatus.text = "Ocurrió un error al enviar el correo de restablecimiento."
                    }
                }
                .addOnFailureListener {
                    // Loading is reset here too, so the form is usable again whichever listener
                    // runs.
                    setLoading(false)
                    textStatus.text = "Error al enviar el email."
                }
        }
    }
}
