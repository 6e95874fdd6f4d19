/*
 * Shows an announcement passed in intent extras, with an update button when a newer APK is
 * offered; showLatest packs those extras and starts the screen. forceUpdate is decided once in
 * onCreate and then governs all three ways out together: the close button, a touch outside and
 * back. A companion field remembers the last announcement started, so identical repeated calls
 * start the screen only once per process.
 */
package com.example.allieplus

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import base.BaseActivity
import coil.load

/**
 * Shows the latest announcement: title, message, its image when given, and a button that opens
 * the update's APK when it is newer than the installed version. A forced update can't be dismissed.
 */
class AnnouncementPromoActivity : BaseActivity() {
    private var forceUpdate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_promo)

        findViewById<TextView>(R.id.text_promo_title).text = intent.getStringExtra("extra_title")
        findViewById<TextView>(R.id.text_promo_message).text = intent.getStringExtra("extra_message")

        val image = findViewById<ImageView>(R.id.image_promo)
        val imageUrl = intent.getStringExtra("extra_image_url")
        // Without a URL the image view is hidden rather than left blank.
        if (imageUrl != null) image.load(imageUrl) else image.visibility = View.GONE

        val apkUrl = intent.getStringExtra("extra_apk_url")
        // PackageInfoCompat gives the long version code on every API level, so it compares
        // directly with the Long extra.
        val installed = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        val btnUpdate = findViewById<Button>(R.id.btn_promo_update)
        // A missing extra_version_code reads as 0. With installed code 5 the button is then
        // hidden, while an extra of 6 together with an APK URL shows it.
        if (apkUrl != null && intent.getLongExtra("extra_version_code", 0L) > installed) {
            // Only an offered update can be forced; otherwise the promo could never be closed.
            forceUpdate = intent.getBooleanExtra("extra_force_update", false)
            // With extra_version "2.1" the label reads "Actualizar a 2.1"; without it, just
            // "Actualizar".
            btnUpdate.text = intent.getStringExtra("extra_version")?.let { "Actualizar a $it" } ?: "Actualizar"
            btnUpdate.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))) }
        } else {
            btnUpdate.visibility = View.GONE
        }

        val btnClose = findViewById<Button>(R.id.btn_promo_close)
        btnClose.visibility = if (forceUpdate) View.GONE else View.VISIBLE
        btnClose.setOnClickListener { finish() }
        setFinishOnTouchOutside(!forceUpdate)
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        // Back does nothing while the update is forced, matching the hidden close button.
        if (!forceUpdate) super.onBackPressed()
    }

    companion object {
        // The announcement already shown in this process, so a listener that fires again for the
        // same document does not open it a second time.
        private var lastShown: String? = null

        fun showLatest(
            context: Context,
            titulo: String,
            mensaje: String,
            imageUrl: String?,
            versionCode: Long,
            forceUpdate: Boolean,
            apkUrl: String?,
            version: String?
        ) {
            // List.toString joins all seven fields into the key, so any change, including a null
            // becoming a value, counts as new. The same title and message with versionCode 7 and
            // then 8 give two different keys.
            val key = listOf(titulo, mensaje, imageUrl, versionCode, forceUpdate, apkUrl, version).toString()
            if (key == lastShown) return
            // The key is stored before starting, so a call that fails to start the screen is not
            // repeated for the same announcement.
            lastShown = key
            // Null extras are stored as null, and the null checks in onCreate then hide the image
            // or the update button.
            val intent = Intent(context, AnnouncementPromoActivity::class.java)
                .putExtra("extra_title", titulo)
                .putExtra("extra_message", mensaje)
                .putExtra("extra_image_url", imageUrl)
                .putExtra("extra_version_code", versionCode)
                .putExtra("extra_force_update", forceUpdate)
                .putExtra("extra_apk_url", apkUrl)
                .putExtra("extra_version", version)
            context.startActivity(intent)
        }
    }
}
