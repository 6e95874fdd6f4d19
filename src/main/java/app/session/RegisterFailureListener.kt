/*
 * Reports a registration failure as an ErrorState: kind 0 uses the exception text or a fixed
 * fallback, and other kinds prefix a profile-save message.
 */
package app.session

import com.google.android.gms.tasks.OnFailureListener

class RegisterFailureListener(private val callback: RegisterResultHandler, private val kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        when (kind) {
            0 -> callback.invoke(ErrorState(e.localizedMessage ?: "Error al registrar la cuenta."))
            else -> callback.invoke(ErrorState("Error al guardar perfil de usuario: ${e.localizedMessage}"))
        }
    }
}
