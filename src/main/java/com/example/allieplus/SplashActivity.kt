package com.example.allieplus

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth

import app.access.SubscriptionNavigator
import app.session.ResultHandler
import base.BaseActivity

/**
 * Splash screen Activity.
 *
 * This screen is shown while the application initializes
 * and prepares the main content (e.g. channels from Firestore).
 *
 * Once initialization is complete or fails, the app navigates
 * to the next Activity: a signed-in user goes through the access check (MainActivity,
 * TrialExpiredActivity or LoginActivity), anyone else to LoginActivity.
 */
class SplashActivity : BaseActivity() {

    private lateinit var progressBar: ProgressBar
    lateinit var textStatus: TextView

    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            setContentView(R.layout.activity_splash_tv)
        } else {
            setContentView(R.layout.activity_splash)
        }

        // Both splash layouts must define these ids.
        textStatus = findViewById(R.id.text_statuss)
        progressBar = findViewById(R.id.progress_barr)
        
        // Mostrar versión dinámica
        val versionText = findViewById<TextView>(R.id.text_version)
        try {
            // getPackageInfo throws when the package is not found; the version label then shows
            // "v1.0".
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionText?.text = "v${packageInfo.versionName}"
        } catch (e: Exception) {
            versionText?.text = "v1.0"
        }

        setLoading(true)

        // currentUser is read only when loading completes. A signed-in user goes through the
        // access check, whose result ResultHandler kind 4 acts on, and anyone else goes to
        // LoginActivity.
        val onFinish = Runnable {
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser

            if (user != null) {
                SubscriptionNavigator.checkAccess(this, ResultHandler(this, 4))
                return@Runnable
            }

            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing keeps Back from returning to the splash screen.
            finish()
        }

        // Navigation waits for this callback, and nothing it might report changes the destination.
        ChannelRepository().loadChannels(this) {
            onFinish.run()
        }
    }

    fun setLoading(visible: Boolean) {
        progressBar.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
