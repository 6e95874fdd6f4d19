/*
 * Shows the signed-in user's account screen. It picks a TV or phone layout, binds the views, sends
 * the back, change-password and logout clicks to AccountActionListener, and reads the user's
 * document from the server. If no user is signed in, the activity finishes before any read starts.
 * The loading overlay stays visible until the read either succeeds or fails. showDialog builds a
 * two-button confirmation dialog, whose positive action is supplied by the caller.
 */
package com.example.allieplus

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
import app.session.AccountActionListener
import app.session.AccountDataCallback

class AccountActivity : BaseActivity() {

    lateinit var btnBack: ImageView
    lateinit var textUserName: TextView
    lateinit var textEmail: TextView
    lateinit var textCurrentPlan: TextView
    lateinit var textExpirationDate: TextView
    lateinit var textMaxDevices: TextView
    lateinit var btnChangePassword: LinearLayout
    lateinit var headerDevicesCount: TextView
    lateinit var recyclerDevices: RecyclerView
    lateinit var btnLogout: LinearLayout
    lateinit var loadingOverlay: View

    companion object {
        const val DEFAULT_FLAGS = 0
    }

    // Diálogo personalizado estilo iOS
    fun showDialog(title: String, message: String, positiveText: String, onPositive: () -> Unit) {
        // The layout is inflated with no parent; the dialog becomes its container once it is set
        // as the view.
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

        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        btnNegative.setOnClickListener {
            dialog.dismiss()
        }

        // The positive action runs before dismiss, and the negative button only dismisses.
        btnPositive.setOnClickListener {
            onPositive()
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiModeManager = getSystemService(UI_MODE_SERVICE) as android.app.UiModeManager
        // TV devices get their own layout. Both layouts must define every id looked up below.
        if (uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            setContentView(R.layout.activity_account_tv)
        } else {
            setContentView(R.layout.activity_account)
        }

        btnBack = findViewById(R.id.btn_back)
        textUserName = findViewById(R.id.text_user_name)
        textEmail = findViewById(R.id.text_email)
        textCurrentPlan = findViewById(R.id.text_current_plan)
        textExpirationDate = findViewById(R.id.text_expiration_date)
        textMaxDevices = findViewById(R.id.text_max_devices)
        btnChangePassword = findViewById(R.id.btn_change_password)
        headerDevicesCount = findViewById(R.id.header_devices_count)
        recyclerDevices = findViewById(R.id.recycler_devices)
        btnLogout = findViewById(R.id.btn_logout)
        loadingOverlay = findViewById(R.id.loading_overlay)

        // Obtener la versión actual de la app
        val appVersionText = findViewById<TextView>(R.id.text_app_version)
        // If the lookup throws, packageInfo is null and the version shown falls back to 1.0.0.
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) { null }
        val versionName = packageInfo?.versionName ?: "1.0.0"
        // The safe call skips the update when the current layout has no version view.
        appVersionText?.text = versionName

        recyclerDevices.layoutManager = LinearLayoutManager(this)

        // One listener class serves all three buttons. The integer tells it which button was
        // pressed.
        btnBack.setOnClickListener(AccountActionListener(this, 0))

        btnChangePassword.setOnClickListener(AccountActionListener(this, 1))

        btnLogout.setOnClickListener(AccountActionListener(this, 2))

        val currentUser = FirebaseAuth.getInstance().currentUser
        // Everything below needs the user's uid, so with nobody signed in the screen closes at
        // once.
        if (currentUser == null) {
            finish()
            return
        }

        textEmail.text = currentUser.email ?: "Sin correo"
        // The overlay stays up until one of the two listeners below answers.
        loadingOverlay.visibility = View.VISIBLE

        // The device id is read here, before the request, and handed to the success callback.
        val deviceId = DeviceInfo.getDeviceId(this)

        // Cargar datos del usuario desde Firestore
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(currentUser.uid)
            .get(com.google.firebase.firestore.Source.SERVER)
            .addOnSuccessListener { document ->
                // The read skips the local cache (Source.SERVER), so without a connection it ends
                // in the failure listener. AccountDataCallback hides the overlay and fills the
                // views and the device list.
                AccountDataCallback(this, currentUser, deviceId).invoke(document)
            }
            .addOnFailureListener {
                // On failure only the email has been filled in. The other views keep their layout
                // defaults.
                loadingOverlay.visibility = View.GONE
                Toast.makeText(this, "Error al cargar datos del usuario", Toast.LENGTH_SHORT).show()
            }
    }
}
