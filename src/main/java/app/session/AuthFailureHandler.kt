/*
 * Turns Play Services task callbacks into calls of one result callback, with mode choosing the
 * behavior. Failures become an ErrorState whose Spanish text depends on mode, and completions
 * either sign out and report true (mode 1) or report EmptyState.instance.
 */
package app.session

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

class AuthFailureHandler(private val mode: Int, private val callback: (Any?) -> Unit) : OnFailureListener, OnCompleteListener<Any?> {
    override fun onFailure(e: Exception) {
        when (mode) {
            0 -> callback.invoke(ErrorState("Error al vincular el nuevo dispositivo: ${e.localizedMessage}"))
            2 -> callback.invoke(ErrorState("Error de conexión con el servidor: ${e.localizedMessage}"))
            // Mode 3 shows the exception text alone and uses its fixed message only when
            // localizedMessage is null; mode 1 has no failure case of its own and falls to the
            // last branch.
            3 -> callback.invoke(ErrorState(e.localizedMessage ?: "Error al enviar el correo."))
            else -> callback.invoke(ErrorState("Error al registrar dispositivo: ${e.localizedMessage}"))
        }
    }

    /**
     * This runs on completion whether the task succeeded or failed. Mode 1 signs out first and
     * then reports true; every other mode reports EmptyState.instance.
     */
    override fun onComplete(task: Task<Any?>) {
        when (mode) {
            1 -> {
                FirebaseAuth.getInstance().signOut()
                callback.invoke(true)
            }
            else -> callback.invoke(EmptyState.instance)
        }
    }
}
