/*
 * Opens AccountActivity under Robolectric for a signed-in account built from trialProfile plus
 * overrides, then checks its texts, device list and buttons. open drains the looper after setup,
 * so the profile read has filled the views before any assertion. Confirmations are made through
 * the latest shown dialog.
 */
package app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.Harness.account
import app.Harness.follow
import app.Harness.idle
import app.Harness.trialProfile
import com.example.allieplus.AccountActivity
import com.example.allieplus.LoginActivity
import com.example.allieplus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import util.DeviceInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The account screen, its plan display and its actions. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The id the app registers for this install, so a test can make one device the current one.
     */
    private val thisDevice get() = DeviceInfo.getDeviceId(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = Harness.reset()

    private fun open(vararg fields: Pair<String, Any?>): AccountActivity {
        account("ana@example.com", profile = trialProfile(*fields))
        Harness.auth.signInWithEmailAndPassword("ana@example.com", "secreto1")
        // setup runs create, start and resume; idle then lets the document read deliver.
        return Robolectric.buildActivity(AccountActivity::class.java).setup().get().also { idle() }
    }

    private fun device(name: String, lastLogin: Long) = mapOf("deviceName" to name, "lastLogin" to lastLogin)

    private fun text(view: TextView) = view.text.toString()

    private fun date(millis: Long) = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(millis))

    @Test
    fun showsTrialAndDevicesWithThisOneFirst() {
        val created = System.currentTimeMillis()
        // This device has the older lastLogin of 1, yet its row comes first, so the current device
        // is placed ahead of the other.
        val activity = open("createdAt" to created, "devices" to mapOf("other" to device("Phone", created), thisDevice to device("TV", 1L)))
        assertEquals("Ana", text(activity.textUserName))
        assertEquals("ana@example.com", text(activity.textEmail))
        assertEquals("Periodo de Prueba (24h)", text(activity.textCurrentPlan))
        // Trial expiry is createdAt plus the 24 trialHours.
        assertEquals(date(created + 24 * 3_600_000L), text(activity.textExpirationDate))
        assertEquals("3", text(activity.textMaxDevices))
        // Two registered devices out of the three that trialProfile allows.
        assertEquals("DISPOSITIVOS REGISTRADOS (2 / 3)", text(activity.headerDevicesCount))
        assertEquals(View.GONE, activity.loadingOverlay.visibility)

        val list = activity.recyclerDevices
        // Nothing is laid out on its own here; measuring and laying out the list makes it bind its
        // rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        val first = list.getChildAt(0)
        assertEquals("TV", text(first.findViewById(R.id.text_device_name)))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.badge_current_device).visibility)
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.badge_current_device).visibility)
        assertEquals(2, (list.adapter as RecyclerView.Adapter<*>).itemCount)
    }

    @Test
    fun paidPlansAreNamedAndDated() {
        val until = System.currentTimeMillis() + 86_400_000L
        // isPaidActive false with paidUntil a day ahead still shows the plan named by currentPlan,
        // dated by paidUntil.
        val annual = open("isPaidActive" to false, "paidUntil" to until, "currentPlan" to "annual")
        assertEquals("Plan Anual", text(annual.textCurrentPlan))
        assertEquals(date(until), text(annual.textExpirationDate))

        // reset lets the same address be registered again for the second account.
        Harness.reset()
        val flagOnly = open("isPaidActive" to true, "currentPlan" to "semiannual")
        assertEquals("Plan 6 Meses", text(flagOnly.textCurrentPlan))
        // The flag with paidUntil left at 0 gives a plan with no end date.
        assertEquals("Activo sin fecha límite", text(flagOnly.textExpirationDate))
    }

    private fun confirm() {
        // Clicks the positive button of the most recently shown dialog, then drains the looper for
        // the work that click starts.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_btn_positive).performClick()
        idle()
    }

    @Test
    fun actions() {
        val activity = open("devices" to mapOf(thisDevice to device("TV", 1L), "other" to device("Phone", 1L)))
        // Changing the password asks for confirmation before the recovery link is sent.
        activity.btnChangePassword.performClick()
        confirm()
        assertEquals("Enlace de recuperación enviado.", ShadowToast.getTextOfLatestToast())

        val uid = Harness.auth.currentUser!!.uid
        activity.btnLogout.performClick()
        confirm()
        assertNull(Harness.auth.currentUser)
        // Logout removed this device's entry and kept the other one.
        assertEquals(setOf("other"), (Harness.db.collection("users").document(uid).get().result.get("devices") as Map<*, *>).keys)
        // follow opens each started screen in turn, and the chain ends on LoginActivity.
        assertTrue(follow(activity) is LoginActivity)

        // Nobody signed in: the screen closes.
        assertTrue(Robolectric.buildActivity(AccountActivity::class.java).setup().get().isFinishing)

        Harness.reset()
        // With no overrides the account gets the plain trial profile; back closes the screen.
        val back = open()
        back.btnBack.performClick()
        assertTrue(back.isFinishing)
    }
}
