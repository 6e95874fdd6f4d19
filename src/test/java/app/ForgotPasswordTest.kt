/*
 * Drives ForgotPasswordActivity's reset button with an empty field, a known address with a
 * trailing space and an unknown address. It then calls ClickHandler kind 2 directly with a blank
 * field.
 */
package app

import android.view.View
import app.Harness.account
import app.session.ClickHandler
import app.Harness.idle
import com.example.allieplus.ForgotPasswordActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The reset mail is sent for a known address; an empty or unknown one is reported. */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {
    @Before
    fun setUp() = Harness.reset()

    @Test
    fun sendsResetMailOrReportsError() {
        account("ana@example.com")
        val activity = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        activity.btn_restablecer_pass.performClick()
        // An empty field gets an inline error on the field itself.
        assertEquals("Ingresá tu email", activity.editEmail.error.toString())

        // The trailing space still finds the account, so the address is trimmed before sending.
        activity.editEmail.setText("ana@example.com ")
        activity.btn_restablecer_pass.performClick()
        // The result arrives through task listeners, so the status changes only after idle.
        idle()
        assertEquals("Email enviado correctamente 💌. Revisá tu casilla para restablecer tu contraseña.", activity.textStatus.text.toString())

        activity.editEmail.setText("nadie@example.com")
        activity.btn_restablecer_pass.performClick()
        idle()
        // An address with no account fails with the generic error text.
        assertEquals("Error al enviar el email.", activity.textStatus.text.toString())

        // The reset click handler keeps its blank-email message, and input stays enabled.
        activity.editEmail.setText("  ")
        // A null view can be passed because the handler reads the email field, not the clicked
        // view.
        ClickHandler(activity, 2).onClick(null)
        assertEquals("Por favor, ingresa tu correo.", activity.textStatus.text.toString())
        assertEquals(View.VISIBLE, activity.textStatus.visibility)
        assertTrue(activity.editEmail.isEnabled)
    }
}
