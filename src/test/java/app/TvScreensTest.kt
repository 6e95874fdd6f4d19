/*
 * Builds the splash, register, forgot-password, account and trial-expired screens one after
 * another under Robolectric with Harness set for TV, and checks each by a click or a shown text.
 * Order matters only around the account screen: the account is created and signed in before
 * AccountActivity is built, and its name is read after Harness.idle().
 */
package app

import android.widget.TextView
import app.Harness.account
import app.Harness.trialProfile
import com.example.allieplus.AccountActivity
import com.example.allieplus.ForgotPasswordActivity
import com.example.allieplus.LoginActivity
import com.example.allieplus.R
import com.example.allieplus.RegisterActivity
import com.example.allieplus.SplashActivity
import com.example.allieplus.TrialExpiredActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The TV layouts hold every view their screens look up. */
@RunWith(RobolectricTestRunner::class)
class TvScreensTest {
    @Test
    fun tvScreensOpen() {
        Harness.reset()
        Harness.tv()
        assertTrue(Harness.follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get()) is LoginActivity)

        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<android.view.View>(R.id.btn_login_redirect).performClick()
        assertTrue(register.isFinishing)

        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        forgot.btn_restablecer_pass.performClick()
        // A fresh screen has no email entered, so the click sets this error on editEmail; error is
        // a CharSequence, hence toString().
        assertEquals("Ingresá tu email", forgot.editEmail.error.toString())

        account("ana@example.com", profile = trialProfile())
        // The auth stub sets currentUser before it returns, so AccountActivity finds the user
        // already signed in when it is created.
        Harness.auth.signInWithEmailAndPassword("ana@example.com", "secreto1")
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        // The Firestore stub posts snapshot events to the main looper, so the text is checked only
        // after Harness.idle().
        Harness.idle()
        assertEquals("Ana", account.textUserName.text.toString())

        val expired = Robolectric.buildActivity(TrialExpiredActivity::class.java).setup().get()
        expired.cardPlanSemiannual.performClick()
        assertEquals("semiannual", expired.selectedPlan)
        assertEquals("PERIODO DE PRUEBA FINALIZADO", expired.findViewById<TextView>(R.id.text_expired_title).text.toString())
    }
}
