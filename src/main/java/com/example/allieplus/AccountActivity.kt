package com.example.allieplus

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.DeviceInfo
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import base.BaseActivity
import base.ThemedDialogBuilder
import java.text.SimpleDateFormat
import java.util.Locale

class AccountActivity : BaseActivity() {

    lateinit var btnBack: ImageView
    lateinit var userNameText: TextView
    lateinit var textEmail: TextView
    lateinit var currentPlanText: TextView
    lateinit var expirationDateText: TextView
    lateinit var maxDevicesText: TextView
    lateinit var btnChangePassword: LinearLayout
    lateinit var devicesCountHeader: TextView
    lateinit var recyclerDevices: RecyclerView
    lateinit var btnLogout: LinearLayout
    lateinit var loadingOverlay: View

    // Diálogo personalizado estilo iOS
    fun showDialog(title: String, message: String, positiveText: String, onPositive: () -> Unit) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_ios_custom, null)
        val tvTitle = dialogView.findViewById<TextView>(R.id.dialog_title)
        val tvMessage = dialogView.findViewById<TextView>(R.id.dialog_message)
        val btnNegative = dialogView.findViewById<TextView>(R.id.dialog_btn_negative)
        val btnPositive = dialogView.findViewById<TextView>(R.id.dialog_btn_positive)

        tvTitle.text = title
        tvMessage.text = message
        btnPositive.text = positiveText

        val dialog = ThemedDialogBuilder(this)
            .setView(dialogView)
            .create()

        // Transparent window background so only the inflated layout's own background is drawn.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        btnNegative.setOnClickListener {
            dialog.dismiss()
        }

        btnPositive.setOnClickListener {
            onPositive()
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiModeManager = getSystemService(UI_MODE_SERVICE) as android.app.UiModeManager
        // TV devices get a separate layout, and both layouts must provide every view bound below
        // except text_app_version, which is accessed null-safely.
        if (uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            setContentView(R.layout.activity_account_tv)
        } else {
            setContentView(R.layout.activity_account)
        }

        btnBack = findViewById(R.id.btn_back)
        userNameText = findViewById(R.id.text_user_name)
        textEmail = findViewById(R.id.text_email)
        currentPlanText = findViewById(R.id.text_current_plan)
        expirationDateText = findViewById(R.id.text_expiration_date)
        maxDevicesText = findViewById(R.id.text_max_devices)
        btnChangePassword = findViewById(R.id.btn_change_password)
        devicesCountHeader = findViewById(R.id.header_devices_count)
        recyclerDevices = findViewById(R.id.recycler_devices)
        btnLogout = findViewById(R.id.btn_logout)
        loadingOverlay = findViewById(R.id.loading_overlay)

        // Obtener la versión actual de la app
        val appVersionText = findViewById<TextView>(R.id.text_app_version)
        // Any exception while reading the own package info falls back to showing "1.0.0".
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) { null }
        val versionName = packageInfo?.versionName ?: "1.0.0"
        appVersionText?.text = versionName

        recyclerDevices.layoutManager = LinearLayoutManager(this)

        btnBack.setOnClickListener { finish() }

        btnChangePassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        btnLogout.setOnClickListener {
            showDialog(
                "Cerrar Sesión",
                "¿Estás seguro de que deseas salir?",
                "Salir",
                {
                    FirebaseAuth.getInstance().signOut()
                    val intent = Intent(this, LoginActivity::class.java)
                    // Clearing the task drops this screen and any others behind it, so Back cannot
                    // return to signed-in screens after logout.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finishAffinity()
                }
            )
        }

        // Checked after the click listeners are wired; with no signed-in user the screen closes
        // before any Firestore read.
        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            finish()
            return
        }

        textEmail.text = currentUser.email ?: "Sin correo"
        // The overlay stays up until one of the Firestore listeners below hides it.
        loadingOverlay.visibility = View.VISIBLE

        val deviceId = DeviceInfo.getDeviceId(this)

        // Cargar datos del usuario desde Firestore
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(currentUser.uid)
            .get(com.google.firebase.firestore.Source.SERVER)
            .addOnSuccessListener { document ->
                loadingOverlay.visibility = View.GONE
                // The read skips the local cache (Source.SERVER), so without a connection it ends
                // in the failure listener. A missing document hides the overlay but leaves the
                // views with their layout texts.
                if (document.exists()) {
                    userNameText.text = document.getString("name") ?: "Usuario"
                    // A missing maxDevices field counts as 1.
                    val maxDevices = (document.getLong("maxDevices") ?: 1).toInt()

                    val expiration = document.getTimestamp("expirationDate")
                    if (expiration != null) {
                        val formatter = SimpleDateFormat("dd MMMM yyyy", Locale("es", "ES"))
                        expirationDateText.text = formatter.format(expiration.toDate())

                        val now = System.currentTimeMillis()
                        // 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
                        val thirtyDaysMs = 30L * 24 * 60 * 60 * 1000

                        // Actualizar maxDevicesText con el plan según la duración
                        val durationMs = expiration.toDate().time - now
                        // The plan is inferred from time left, not read from the document: 10 days
                        // left shows "Mensual" with 1 device, 200 days shows "Anual" with
                        // maxDevices. An already passed date gives a negative duration and also
                        // counts as monthly.
                        if (durationMs <= thirtyDaysMs) {
                            currentPlanText.text = "Mensual"
                            maxDevicesText.text = "Dispositivos: 1"
                        } else {
                            currentPlanText.text = "Anual"
                            maxDevicesText.text = "Dispositivos: $maxDevices"
                        }
                    } else {
                        // No expiration date means no limit, and the stored device count is shown
                        // as is.
                        expirationDateText.text = "Indefinida"
                        currentPlanText.text = "Indefinido"
                        maxDevicesText.text = "Dispositivos: $maxDevices"
                    }
                }
            }
            .addOnFailureListener {
                loadingOverlay.visibility = View.GONE
                Toast.makeText(this, "Error al cargar datos del usuario", Toast.LENGTH_SHORT).show()
            }
    }
}
