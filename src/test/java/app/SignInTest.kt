/*
 * Covers LoginActivity in both layouts. On the phone layout, a helper types into the email and
 * password fields, clicks login, idles and returns the status text, or the test follows on to the
 * next screen. On the TV layout, set by Harness.tv, the test waits for a QR code, checks its
 * tv_qr_codes document and signs in by writing to that document. The backend QR flow runs
 * QrSessionRunnable on its own thread against a FunctionsServer and signs in with the uid given as
 * the custom token.
 */
package app

import android.os.Looper
import android.view.View
import android.widget.ImageView
import app.Harness.account
import app.Harness.follow
import app.Harness.idle
import app.Harness.trialProfile
import com.example.allieplus.ForgotPasswordActivity
import com.example.allieplus.LoginActivity
import com.example.allieplus.MainActivity
import com.example.allieplus.R
import com.example.allieplus.RegisterActivity
import com.example.allieplus.TrialExpiredActivity
import app.session.QrSessionRunnable
import payments.FunctionsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Email sign-in on the phone layout, QR code on the TV layout. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun setUp() = Harness.reset()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * The same activity can be reused for several attempts, each returning the status line it left
     * so it can be checked against its own message.
     */
    private fun signIn(activity: LoginActivity, email: String, password: String): String {
        activity.editEmail.setText(email)
        activity.editPass.setText(password)
        activity.btnLogin.performClick()
        idle()
        return activity.textStatus.text.toString()
    }

    @Test
    fun signInRunsAccessCheckThenOpensMainOrExpired() {
        account("ana@example.com", profile = trialProfile())
        val activity = login()
        // The spaces around the address show that the email is trimmed before sign-in.
        signIn(activity, " ana@example.com ", "secreto1")
        assertTrue(follow(activity) is MainActivity)

        // createdAt 0 makes this trial lapsed, so the same flow ends on the expired screen.
        account("old@example.com", profile = trialProfile("createdAt" to 0L))
        val expired = login()
        signIn(expired, "old@example.com", "secreto1")
        assertTrue(follow(expired) is TrialExpiredActivity)
    }

    @Test
    fun signInErrorsAreMappedToMessages() {
        account("ana@example.com")
        val activity = login()
        assertEquals("Ingresá tu correo y contraseña", signIn(activity, "", "secreto1"))
        assertEquals("El usuario no está registrado", signIn(activity, "nadie@example.com", "secreto1"))
        assertEquals("Contraseña incorrecta", signIn(activity, "ana@example.com", "otra-clave"))
        assertEquals("Correo inválido", signIn(activity, "ana-example.com", "secreto1"))
        // The button is enabled again after each failed attempt.
        assertTrue(activity.btnLogin.isEnabled)
    }

    @Test
    fun passwordToggleAndLinks() {
        val activity = login()
        val toggle = activity.findViewById<ImageView>(R.id.btn_toggle_login_password)
        toggle.performClick()
        // 0xff0 is InputType.TYPE_MASK_VARIATION, so only the variation bits are compared.
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, activity.editPass.inputType and 0xff0)
        toggle.performClick()
        assertEquals(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, activity.editPass.inputType and 0xff0)

        val app = shadowOf(RuntimeEnvironment.getApplication())
        activity.btn_forgot_password.performClick()
        assertEquals(ForgotPasswordActivity::class.java.name, app.nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.btn_register).performClick()
        assertEquals(RegisterActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun tvShowsQrCodeOfAStoredSession() {
        Harness.tv()
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        // The code is created asynchronously, so the test polls for up to five seconds until it
        // has six characters.
        idle(5.0) { activity.qrCodeText?.text?.length == 6 }
        val code = activity.qrCodeText!!.text.toString()
        // A locally made code is six upper-case hex characters, unlike the eight-character backend
        // session below.
        assertTrue(code.matches(Regex("[0-9A-F]{6}")))
        assertNotNull((activity.qrCodeImage!!.drawable))
        assertEquals("Esperando autenticación...", activity.qrStatusText!!.text.toString())
        assertTrue(Harness.db.collection("tv_qr_codes").document(code).get().result.exists())

        // The code is still watched after a visit to another screen.
        controller.pause().stop().restart().resume()
        // The write after the restart must still reach the status line, which shows the document
        // listener was attached again on return.
        Harness.db.collection("tv_qr_codes").document(code).set(mapOf("authenticated" to true))
        idle()
        assertEquals("¡Autenticación exitosa!", activity.qrStatusText!!.text.toString())

        // Once the screen is closed the code rotates no more.
        controller.pause().stop().destroy()
        // Three minutes of looper time pass after destroy; the collection must still hold only the
        // first code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        idle(1.0)
        assertEquals(listOf(code), Harness.db.collection("tv_qr_codes").get().result.documents.map { it.id })
    }

    @Test
    fun backendQrSessionSignsInWithCustomToken() {
        Harness.tv()
        val uid = account("ana@example.com", profile = trialProfile())
        FunctionsServer().use { server ->
            System.setProperty("allieplus.functions.host", server.url)
            val activity = login()
            // The runnable is started off the main thread, while idle polls the main looper for
            // its result.
            Thread(QrSessionRunnable(activity, 1)).start()
            // A backend session id has eight characters, which tells it apart from the
            // six-character local code.
            idle(10.0) { activity.qrCodeText?.text?.length == 8 }
            val session = activity.qrCodeText!!.text.toString()
            assertNotNull(activity.qrCodeImage!!.drawable)

            val doc = Harness.db.collection("tv_qr_codes").document(session)
            // An approved status with the uid as customToken is expected to sign that uid in and
            // move on to MainActivity.
            doc.set(mapOf("status" to "approved", "customToken" to uid))
            idle()
            assertEquals(uid, Harness.auth.currentUser!!.uid)
            assertTrue(follow(activity) is MainActivity)
            // The used session is consumed on the backend.
            idle(10.0) { !doc.get().result.exists() }
            // The absence is checked again explicitly after the wait.
            assertTrue(!doc.get().result.exists())
        }
    }
}
