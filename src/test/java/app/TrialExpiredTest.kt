/*
 * Opens TrialExpiredActivity for a user whose trial lapsed at createdAt 0, with the reason
 * "subscription". The tests drive its plan cards, pay button, logout, paid re-check and
 * announcement dialog. The functions host is set to the test server's URL before each test; one
 * test then moves it to an address where nothing answers, to reach the connection-error path.
 * pay() clicks and waits for the progress bar to hide before it reads the status text.
 */
package app

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.Harness.account
import app.Harness.follow
import app.Harness.idle
import app.Harness.trialProfile
import app.session.CheckoutRunnable
import com.example.allieplus.LoginActivity
import com.example.allieplus.MainActivity
import com.example.allieplus.R
import com.example.allieplus.TrialExpiredActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import payments.FunctionsServer

/** The expired screen's plans, payment, logout, paid re-check and announcements. */
@RunWith(RobolectricTestRunner::class)
class TrialExpiredTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = FunctionsServer()
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        Harness.reset()
        System.setProperty("allieplus.functions.host", server.url)
    }

    @After
    fun tearDown() = server.close()

    private fun open(signedIn: Boolean = true): TrialExpiredActivity {
        account("ana@example.com", profile = trialProfile("createdAt" to 0L))
        if (signedIn) Harness.auth.signInWithEmailAndPassword("ana@example.com", "secreto1")
        val intent = Intent(RuntimeEnvironment.getApplication(), TrialExpiredActivity::class.java).putExtra("extra_reason", "subscription")
        // idle() after setup lets the profile and announcement reads settle before the test looks
        // at the screen.
        return Robolectric.buildActivity(TrialExpiredActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun pay(activity: TrialExpiredActivity): String {
        activity.btnPay.performClick()
        // The progress bar hiding marks the end of the request, whether it succeeded or failed,
        // and the wait allows up to 15 seconds.
        idle(15.0) { activity.progressBar.visibility == View.GONE }
        return activity.textStatus.text.toString()
    }

    @Test
    fun plansAndCheckout() {
        val activity = open()
        // With the reason "subscription", the title reads as a lapsed subscription.
        assertEquals("SUSCRIPCIÓN VENCIDA", activity.findViewById<TextView>(R.id.text_expired_title).text.toString())
        activity.cardPlanAnnual.performClick()
        assertEquals("annual", activity.selectedPlan)

        pay(activity)
        // A successful checkout opens the server's checkout URL as a view intent, with the chosen
        // plan in the query.
        val checkout = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertTrue(checkout.dataString!!.startsWith(server.url + "/checkout/"))
        assertTrue(checkout.dataString!!.endsWith("?plan=annual"))
        // The billing stand-in never marks anyone paid.
        assertEquals(false, Harness.db.collection("users").document(Harness.auth.currentUser!!.uid).get().result.getBoolean("isPaidActive"))

        activity.selectPlan("weekly")
        // The weekly plan is expected to be refused with status 400, and the code appears in the
        // message.
        assertTrue(pay(activity).startsWith("Error del servidor de pago (400): "))

        // Nothing answers on port 9 of localhost in the test, so the next pay ends in the
        // connection error.
        System.setProperty("allieplus.functions.host", "http://127.0.0.1:9")
        assertTrue(pay(activity).startsWith("Error de conexión con el servidor de pago: "))

        // An empty response body passed straight to CheckoutRunnable kind 1 is reported as an
        // invalid server reply.
        CheckoutRunnable(activity, "", 1).run()
        assertEquals("Respuesta inválida del servidor de pago.", activity.textStatus.text.toString())
    }

    @Test
    fun payWithoutSessionAsksToSignIn() {
        val activity = open(signedIn = false)
        // Without a signed-in user, the pay click stops at the session check.
        assertEquals("Sesión expirada. Por favor, inicia sesión nuevamente.", pay(activity))
    }

    @Test
    fun logoutOpensLogin() {
        val activity = open()
        activity.btnLogout.performClick()
        idle()
        assertTrue(follow(activity) is LoginActivity)
    }

    @Test
    fun paidDocumentReopensMain() {
        val activity = open()
        // Changing isPaidActive on the stored document is enough for the open screen to switch to
        // MainActivity.
        Harness.db.collection("users").document(Harness.auth.currentUser!!.uid).update("isPaidActive", true)
        idle()
        assertTrue(follow(activity) is MainActivity)
    }

    @Test
    fun announcementOfTheUserElseGlobal() {
        // The global announcement is written before the screen opens and is shown because the user
        // has none of their own.
        Harness.db.collection("announcements").document("global").set(mapOf("title" to "Global", "message" to "Para todos"))
        val activity = open()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Para todos", dialog.findViewById<TextView>(R.id.dialog_announcement_message).text.toString())
        // The document has no buttonText, so the action button is hidden.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialog_announcement_btn_action).visibility)

        // A document under the user's uid takes precedence and brings up a new dialog once
        // written.
        Harness.db.collection("announcements").document(Harness.auth.currentUser!!.uid)
            .set(mapOf("title" to "Oferta", "message" to "50% menos", "buttonText" to "Ver", "buttonUrl" to "http://127.0.0.1:9/oferta"))
        idle()
        val offer = ShadowDialog.getLatestDialog()
        assertEquals("Oferta", offer.findViewById<TextView>(R.id.dialog_announcement_title).text.toString())
        offer.findViewById<View>(R.id.dialog_announcement_btn_action).performClick()
        assertEquals("http://127.0.0.1:9/oferta", app.nextStartedActivity.dataString)
        // The action opens buttonUrl and also dismisses the dialog.
        assertTrue(!offer.isShowing)
    }
}
