/*
 * Signs a user in with email and password. On a TV it also shows a six-character QR code, stored
 * as a Firestore document, that another device can mark as authenticated. For email login, both
 * fields are checked, the inputs are disabled, and on success control passes to
 * SubscriptionNavigator.checkAccess. A failure message is chosen by matching text in the
 * exception. startQrGeneration writes the code document on a worker thread, draws the QR on the
 * main thread, and listens to that document. After two minutes it deletes the code and starts
 * over. mainHandler and qrListener are shared across rounds and are released in onDestroy.
 */
package com.example.allieplus

import android.app.UiModeManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import app.access.SubscriptionNavigator
import app.session.LoginResultHandler
import base.BaseActivity
import java.util.UUID

class LoginActivity : BaseActivity() {

    lateinit var editEmail: EditText
    lateinit var editPass: EditText
    lateinit var btnLogin: Button
    lateinit var btn_forgot_password: TextView
    lateinit var progressBar: ProgressBar
    lateinit var textStatus: TextView

    // QR TV
    var qrCodeImage: ImageView? = null
    @JvmField
    var qrProgressBar: ProgressBar? = null
    var qrUrlText: TextView? = null
    var qrCodeText: TextView? = null
    @JvmField
    var qrStatusText: TextView? = null
    /**
     * Registration for the current code's snapshot listener. It is replaced each round and removed
     * before a new round starts.
     */
    var qrListener: com.google.firebase.firestore.ListenerRegistration? = null
    /**
     * Posts UI work and the 120-second rotation to the main thread. onDestroy clears everything
     * still queued on it.
     */
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    fun startQrGeneration() {
        qrProgressBar?.visibility = View.VISIBLE
        qrCodeImage?.setImageBitmap(null)
        qrStatusText?.text = "Generando código QR..."
        qrStatusText?.setTextColor(android.graphics.Color.parseColor("#30D158"))
        // The previous code's listener is removed so that the old document can no longer change
        // the status text.
        qrListener?.remove()
        qrListener = null

        Thread {
            try {
                // A UUID string starts with hex digits, so take(6) gives six characters from 0-9
                // and a-f, uppercased, for example 3F9A1C.
                val rawCode = UUID.randomUUID().toString().take(6).uppercase()
                val qrContent = "allieplus:$rawCode"
                val db = FirebaseFirestore.getInstance()
                // The document holds only its creation time. The snapshot listener below looks for
                // an authenticated flag on this same document.
                val data = mapOf("createdAt" to com.google.firebase.Timestamp.now())

                db.collection("tv_qr_codes").document(rawCode)
                    .set(data)
                    .addOnSuccessListener {
                        mainHandler.post {
                            qrProgressBar?.visibility = View.GONE
                            qrCodeText?.text = rawCode

                            val size = 500
                            // The code is encoded as a 500 by 500 module matrix.
                            val bits = QRCodeWriter().encode(qrContent, BarcodeFormat.QR_CODE, size, size)
                            val w = bits.width
                            val h = bits.height
                            // Index i maps to column i % w and row i / w. With w at 500, i = 1001
                            // is column 1, row 2.
                            val pixels = IntArray(w * h) { i ->
                                if (bits[i % w, i / w]) android.graphics.Color.BLACK
                                else android.graphics.Color.WHITE
                            }
                            // RGB_565 uses two bytes per pixel, which is enough for pure black and
                            // white.
                            val bitmap = android.graphics.Bitmap.createBitmap(pixels, w, h, android.graphics.Bitmap.Config.RGB_565)
                            qrCodeImage?.setImageBitmap(bitmap)
                            qrStatusText?.text = "Esperando autenticación..."

                            qrListener = db.collection("tv_qr_codes").document(rawCode)
                                .addSnapshotListener { snapshot, error ->
                                    if (error != null) return@addSnapshotListener
                                    // getBoolean gives null when the field is absent, and the
                                    // comparison with true treats that as not yet authenticated.
                                    // On success only the status text changes.
                                    if (snapshot?.getBoolean("authenticated") == true) {
                                        qrStatusText?.text = "¡Autenticación exitosa!"
                                        qrStatusText?.setTextColor(android.graphics.Color.parseColor("#30D158"))
                                    }
                                }

                            // After 120000 ms, which is two minutes, the code document is deleted.
                            mainHandler.postDelayed({
                                Thread {
                                    db.collection("tv_qr_codes").document(rawCode)
                                        .delete()
                                        .addOnSuccessListener {
                                            mainHandler.post {
                                                qrListener?.remove()
                                                qrListener = null
                                                qrCodeImage?.setImageBitmap(null)
                                                qrCodeText?.text = ""
                                                qrStatusText?.text = "El código ha expirado, generando uno nuevo..."
                                                qrStatusText?.setTextColor(android.graphics.Color.parseColor("#FF9F0A"))
                                                // A successful delete starts a new round with a
                                                // fresh code, so rotation continues until the screen
                                                // is destroyed.
                                                startQrGeneration()
                                            }
                                        }
                                        .addOnFailureListener {
                                            // If the delete fails, the views are cleared but no
                                            // new code is generated, so rotation stops here.
                                            mainHandler.post {
                                                qrListener?.remove()
                                                qrListener = null
                                                qrCodeImage?.setImageBitmap(null)
                                                qrCodeText?.text = ""
                                                qrStatusText?.text = "Error al eliminar código QR"
                                            }
                                        }
                                }.start()
                            }, 120_000)
                        }
                    }
                    .addOnFailureListener {
                        mainHandler.post {
                            qrProgressBar?.visibility = View.GONE
                            qrStatusText?.text = "Error al generar código QR"
                        }
                    }
            } catch (e: Exception) {
                // This catches only exceptions thrown inside the worker thread. A failed write is
                // reported by the failure listener above.
                mainHandler.post {
                    qrProgressBar?.visibility = View.GONE
                    qrStatusText?.text = "Error al generar QR"
                }
            }
        }.start()
    }

    /**
     * While loading, the progress bar shows and the login button and both inputs are disabled.
     */
    fun setLoading(loading: Boolean) {
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !loading
        editEmail.isEnabled = !loading
        editPass.isEnabled = !loading
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        val isTV = uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION

        if (isTV) {
            setContentView(R.layout.activity_login_tv)

            qrCodeImage = findViewById(R.id.image_qr_code)
            qrProgressBar = findViewById(R.id.qr_progress_bar)
            qrUrlText = findViewById(R.id.text_qr_url)
            qrCodeText = findViewById(R.id.text_qr_code)
            qrStatusText = findViewById(R.id.text_qr_status)
        } else {
            setContentView(R.layout.activity_login)
        }

        editEmail = findViewById(R.id.edit_email)
        editPass = findViewById(R.id.edit_password)
        btnLogin = findViewById(R.id.btn_login)
        btn_forgot_password = findViewById(R.id.btn_forgot_password)
        // These two views may be missing from a layout, so they are nullable and used only through
        // safe calls.
        val registerButton: TextView? = findViewById(R.id.btn_register)
        val btnToggleLoginPass: ImageView? = findViewById(R.id.btn_toggle_login_password)
        progressBar = findViewById(R.id.progress_bar)
        textStatus = findViewById(R.id.text_status)

        // This local flag is captured by the click listener. It starts false, with the password
        // hidden.
        var isPasswordVisibleLogin = false
        btnToggleLoginPass?.setOnClickListener {
            isPasswordVisibleLogin = !isPasswordVisibleLogin
            if (isPasswordVisibleLogin) {
                editPass.inputType = android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT
                btnToggleLoginPass.setImageResource(android.R.drawable.ic_menu_view)
            } else {
                editPass.inputType = android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT
                btnToggleLoginPass.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            }
            // Puts the cursor back at the end after the input type changes.
            editPass.setSelection(editPass.text.length)
        }

        btnLogin.setOnClickListener {
            val email = editEmail.text.toString().trim()
            // The password is trimmed as well, so leading or trailing spaces never reach sign-in.
            val password = editPass.text.toString().trim()

            if (email.isEmpty() || password.isEmpty()) {
                textStatus.text = "Ingresá tu correo y contraseña"
                return@setOnClickListener
            }

            setLoading(true)
            textStatus.text = "Iniciando sesión..."

            FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(email, password)
                .addOnSuccessListener {
                    textStatus.text = "¡Bienvenido a Allie Plus!"
                    // The QR listener is removed because this screen is finished once access is
                    // granted.
                    qrListener?.remove()
                    // Loading stays on until the access check answers in LoginResultHandler mode 1.
                    SubscriptionNavigator.checkAccess(this, LoginResultHandler(this, 1))
                }
                .addOnFailureListener { e ->
                    setLoading(false)
                    // Checks run in order and the first match wins. A message containing "The
                    // password is invalid" shows the wrong-password text, and a null message falls
                    // through to the generic error.
                    textStatus.text = when {
                        e.message?.contains("no user record", ignoreCase = true) == true ->
                            "El usuario no está registrado"
                        e.message?.contains("password is invalid", ignoreCase = true) == true ||
                                e.message?.contains("wrong-password", ignoreCase = true) == true ->
                            "Contraseña incorrecta"
                        e.message?.contains("invalid-email", ignoreCase = true) == true ->
                            "Correo inválido"
                        else ->
                            "Error al iniciar sesión."
                    }
                }
        }

        // Acción al hacer clic en "Olvidaste tu contraseña?"
        btn_forgot_password.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        // Acción al hacer clic en "Registrar"
        registerButton?.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        // QR generation starts only on TV, after the QR views have been bound above.
        if (isTV) {
            startQrGeneration()
        }
    }

    /**
     * The snapshot listener and the pending code rotation are released when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every queued callback and message, including UI posts from the
        // worker threads.
        mainHandler.removeCallbacksAndMessages(null)
        qrListener?.remove()
        qrListener = null
    }
}
