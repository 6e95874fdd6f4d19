package com.example.allieplus

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth

import androidx.core.app.f_2

import app.session.RegisterResultHandler
import app.session.UserProfileCreator

import base.BaseActivity

/**
 * Activity responsible for user registration.
 *
 * This screen collects user credentials and creates a new account,
 * storing its profile (phone number and the trial fields) in Firestore.
 */
class RegisterActivity : BaseActivity() {

    // --- UI references ---
    lateinit var editName: EditText
    lateinit var editEmail: EditText
    lateinit var editPhone: EditText
    lateinit var editPass: EditText

    private lateinit var btnRegister: Button
    private lateinit var btnLoginRedirect: TextView

    private lateinit var progressBar: ProgressBar
    lateinit var textStatus: TextView

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // The inputs and buttons found below must exist in both layouts with the same ids. Only
        // the password toggle is allowed to be absent.
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            setContentView(R.layout.activity_register_tv)
        } else {
            setContentView(R.layout.activity_register)
        }

        // --- Find views ---
        editName = findViewById(R.id.edit_name)
        editEmail = findViewById(R.id.edit_email)
        editPhone = findViewById(R.id.edit_phone)
        editPass = findViewById(R.id.edit_password)

        btnRegister = findViewById(R.id.btn_register)
        btnLoginRedirect = findViewById(R.id.btn_login_redirect)
        val togglePassword = findViewById<ImageView>(R.id.btn_toggle_register_password)
        // This value is captured by the click listener and starts hidden again on every onCreate.
        var passwordVisible = false
        if (togglePassword != null) {
            // Toggles password visibility
            togglePassword.setOnClickListener {
                passwordVisible = !passwordVisible
                editPass.transformationMethod = if (passwordVisible) {
                    HideReturnsTransformationMethod.getInstance()
                } else {
                    PasswordTransformationMethod.getInstance()
                }
                // Changing the transformation method can move the cursor, so this puts it back at
                // the end of the text.
                editPass.setSelection(editPass.text.length)
                togglePassword.isSelected = passwordVisible
            }
        }

        progressBar = findViewById(R.id.progress_bar)
        textStatus = findViewById(R.id.text_status)

        // --- Button listeners ---
        btnRegister.setOnClickListener {
            val name = editName.text.toString().trim()
            val email = editEmail.text.toString().trim()
            val phone = editPhone.text.toString().trim()
            // The password is trimmed like the other fields, so surrounding spaces never reach the
            // new account.
            val password = editPass.text.toString().trim()

            // Only emptiness is checked here. A malformed email or a password that Firebase
            // rejects comes back through the failure listener and shows the general error.
            if (name.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty()) {
                showStatus(getString(R.string.register_error_empty_fields))
                return@setOnClickListener
            }

            // Loading disables the button first, so a second tap cannot start another registration
            // while this one is pending.
            setLoading(true)
            registerAndCreateProfile(name, email, phone, password)
        }

        btnLoginRedirect.setOnClickListener {
            // Navigate back to LoginActivity
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing keeps Back from reopening registration after switching to login.
            finish()
        }
    }

    /**
     * Registers a user in Firebase Auth and creates a Firestore profile document.
     *
     * The profile document is stored in the "users" collection
     * using the Firebase UID as the document ID.
     */
    private fun registerAndCreateProfile(
        name: String,
        email: String,
        phone: String,
        password: String
    ) {
        val auth = FirebaseAuth.getInstance()

        // The new account's profile is written by UserProfileCreator, and RegisterResultHandler
        // then runs the access check.
        auth.createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener(f_2(UserProfileCreator(name, email, phone, RegisterResultHandler(this, 0)), 21))
            .addOnFailureListener { e ->
                setLoading(false)

                // The type of the exception picks the message: an existing email, a network
                // problem, or the general error for anything else.
                val msg = when (e) {
                    is com.google.firebase.auth.FirebaseAuthUserCollisionException ->
                        getString(R.string.register_error_email_exists)

                    is FirebaseNetworkException ->
                        getString(R.string.register_error_network)

                    else ->
                        getString(R.string.register_error_general)
                }

                showStatus(msg)
            }
    }

    /**
     * Updates UI state during loading.
     * Disables inputs and shows progress indicator.
     */
    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btnRegister.isEnabled = !loading

        editName.isEnabled = !loading
        editEmail.isEnabled = !loading
        editPhone.isEnabled = !loading
        editPass.isEnabled = !loading
    }

    /**
     * Displays a status message to the user.
     * Used for validation errors, success, or network issues.
     */
    fun showStatus(message: String) {
        // Nothing in this class hides the status again. Each call overwrites the previous message.
        textStatus.text = message
        textStatus.visibility = View.VISIBLE
    }
}
