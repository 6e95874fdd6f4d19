/*
 * Helpers that drive the app under Robolectric: clearing the Firebase singletons, creating
 * accounts, building trial profiles, switching to TV mode, draining the main looper, following
 * started activities and reading a screen's visible texts. auth and db call getInstance on every
 * read, so they see the instance that exists after the latest reset rather than one captured
 * earlier.
 */
package app

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Drives the app as its user would, against the stand-ins in stubs/. */
object Harness {
    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /** Empty stand-ins for each test. */
    fun reset() {
        FirebaseAuth.instance = null
        FirebaseFirestore.instance = null
    }

    /** Loads the channels of stubs/seed.json into the `channels` collection. */
    fun seedChannels() {
        // The path is relative to the test run's working directory, and each key under channels
        // becomes a document id.
        val channels = JSONObject(File("stubs/seed.json").readText()).getJSONObject("channels")
        for (id in channels.keys()) {
            val channel = channels.getJSONObject(id)
            // Fields are copied as JSON values, so a nested object stays a JSONObject rather than
            // becoming a map.
            db.collection("channels").document(id).set(channel.keys().asSequence().associateWith { channel.get(it) })
        }
    }

    /** An account, signed out again, with [profile] as its users/{uid} document when given. */
    fun account(email: String, password: String = "secreto1", profile: Map<String, Any?>? = null): String {
        // Reading result at once relies on the task being complete already.
        val uid = auth.createUserWithEmailAndPassword(email, password).result.user!!.uid
        profile?.let { db.collection("users").document(uid).set(it) }
        auth.signOut()
        return uid
    }

    /**
     * The defaults describe an unpaid, unblocked 24-hour trial started now, with room for 3
     * devices and none registered. fields are added after them, so an override with the same key
     * replaces its default.
     */
    fun trialProfile(vararg fields: Pair<String, Any?>): Map<String, Any?> = mapOf(
        "name" to "Ana", "createdAt" to System.currentTimeMillis(), "trialHours" to 24L, "isPaidActive" to false,
        "paidUntil" to 0L, "isBlocked" to false, "maxDevices" to 3L, "devices" to emptyMap<String, Any>()
    ) + fields

    /** Makes the device a TV, so screens pick their _tv layouts. */
    fun tv() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /** Runs the main looper, waiting up to [seconds] for background threads that post to it. */
    fun idle(seconds: Double = 0.0, until: () -> Boolean = { false }) {
        // With the default of 0 seconds the loop runs once; 0.5 keeps draining every 10 ms for
        // about half a second.
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(10)
        } while (System.nanoTime() < end)
    }

    /** Opens each screen that [start] starts, in turn, and returns the last one. */
    fun follow(start: Activity): Activity {
        var current = start
        while (true) {
            idle()
            // nextStartedActivity removes the intent it returns, so each start is followed once,
            // and null means nothing more was started.
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return current
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            // The intent is passed on, so the new screen gets its extras.
            current = Robolectric.buildActivity(type, next).setup().get()
        }
    }

    /** The texts a person sees on [activity]'s screen, in layout order. */
    fun screen(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // Skipping a hidden view also skips its whole subtree.
            if (view.visibility != View.VISIBLE) return
            // An empty field reads as its hint in brackets, so inputs stand apart from labels.
            if (view is EditText) texts += "[${view.text.ifEmpty { view.hint ?: "" }}]"
            else if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }
}
