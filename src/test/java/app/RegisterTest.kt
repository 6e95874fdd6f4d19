/*
 * Fills the RegisterActivity form field by field, clicks register and idles the looper. Each test
 * then checks either the stored profile and the screen that follows, or the error text left on the
 * form. Harness.reset runs before every test, so the only accounts that exist are the ones a test
 * creates.
 */
package app

import android.view.View
import app.Harness.account
import app.Harness.follow
import app.Harness.idle
import app.session.RegisterClickListener
import com.example.allieplus.LoginActivity
import com.example.allieplus.MainActivity
import com.example.allieplus.R
import com.example.allieplus.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import util.DeviceInfo

/** Registration writes the trial profile and ends in the access check. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    @Before
    fun setUp() = Harness.reset()

    private fun register(name: String, email: String, phone: String, password: String): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.editName.setText(name)
        activity.editEmail.setText(email)
        activity.editPhone.setText(phone)
        activity.editPass.setText(password)
        activity.findViewById<View>(R.id.btn_register).performClick()
        // idle() lets the asynchronous sign-up and profile write finish before the caller reads
        // the results.
        idle()
        return activity
    }

    @Test
    fun registrationWritesTrialProfileAndOpensMain() {
        val activity = register("Ana", "ana@example.com", "999111222", "secreto1")
        assertTrue(follow(activity) is MainActivity)
        // Registration leaves the new user signed in, so currentUser is set right after.
        val user = Harness.auth.currentUser!!
        val profile = Harness.db.collection("users").document(user.uid).get().result
        assertEquals("999111222", profile.getString("phone"))
        // The trial defaults are expected to be 24 hours, unpaid and at most three devices, with a
        // positive creation time.
        assertEquals(24L, profile.getLong("trialHours"))
        assertEquals(false, profile.getBoolean("isPaidActive"))
        assertEquals(3L, profile.getLong("maxDevices"))
        assertTrue(profile.getLong("createdAt")!! > 0)
        // The access check that follows registers this device.
        assertTrue(profile.get("devices.${DeviceInfo.getDeviceId(activity)}.lastLogin") is Long)
    }

    @Test
    fun errorsAreShownOnTheScreen() {
        account("ana@example.com")
        val text = { a: RegisterActivity -> a.textStatus.text.toString() }
        // An empty phone counts as an empty field even when every other field is filled.
        assertEquals(activityString(R.string.register_error_empty_fields), text(register("Ana", "x@example.com", "", "secreto1")))
        // This address was created by account() above, so reusing it maps to the email-exists
        // message.
        assertEquals(activityString(R.string.register_error_email_exists), text(register("Ana", "ana@example.com", "1", "secreto1")))
        val weak = register("Ana", "new@example.com", "1", "123")
        // A three-character password fails sign-up with the general message.
        assertEquals(activityString(R.string.register_error_general), text(weak))
        // After a failure the form is enabled again for another try.
        assertTrue(weak.editEmail.isEnabled)

        // The form's click listener reports a sign-up failure with the error's own message.
        val taken = register("Ana", "ana@example.com", "1", "secreto1")
        // Running the listener by hand with kind 0 and a null view shows the exception's raw
        // message instead of a mapped string.
        RegisterClickListener(taken, 0).onClick(null)
        idle()
        assertEquals("The email address is already in use by another account.", text(taken))
        assertTrue(taken.editEmail.isEnabled)
    }

    @Test
    fun loginLinkOpensLogin() {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_login_redirect).performClick()
        assertTrue(follow(activity) is LoginActivity)
        // The login link starts LoginActivity and also finishes the registration screen.
        assertTrue(activity.isFinishing)
    }

    /**
     * Reads the strings from the application's resources, so the assertions follow whatever the
     * resources hold.
     */
    private fun activityString(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)
}
