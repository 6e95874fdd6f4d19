/*
 * Both entry points read the current user from FirebaseAuth and answer through Firestore task
 * listeners, so callers get their result later. checkAccess reports the no-user case at once,
 * before any read. The device id from DeviceInfo ties the two together: checkAccess passes it to
 * DeviceAccessChecker, and navigate deletes the devices entry under that same id.
 */
package app.access

import android.content.Context
import android.os.Build
import app.session.AuthFailureHandler
import app.session.DeviceAccessChecker
import app.session.ErrorState
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import util.DeviceInfo

/**
 * The trial, subscription and device check, and the logout that gives this device's slot back.
 * Each callback receives what its handler expects: an AccessState from checkAccess, true from
 * navigate.
 */
@Suppress("UNCHECKED_CAST")
object SubscriptionNavigator {

    /** Reads users/{uid} and hands it to DeviceAccessChecker; no signed-in user is an ErrorState. */
    @JvmStatic
    fun checkAccess(context: Context, callback: (Nothing) -> Unit) {
        // A (Nothing) -> Unit parameter accepts a lambda of any parameter type, such as the
        // (AccessState) -> Unit and (Boolean) -> Unit the tests pass; the unchecked cast lets this
        // code call it with any value.
        val report = callback as (Any?) -> Unit
        val user = FirebaseAuth.getInstance().currentUser
        if (user == null) {
            report(ErrorState("No hay una sesión activa. Inicia sesión nuevamente."))
            return
        }
        val userDoc = FirebaseFirestore.getInstance().collection("users").document(user.uid)
        // With maker X and model Y the name is "X Y".
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
        // The time is read once here, so every rule in one check compares against the same moment.
        val checker = DeviceAccessChecker(user, System.currentTimeMillis(), DeviceInfo.getDeviceId(context), deviceName, userDoc, report)
        userDoc.get()
            .addOnSuccessListener { checker.invoke(it) }
            .addOnFailureListener(AuthFailureHandler(2, report))
    }

    /** Removes this device from the user's devices, then signs out and reports true. */
    @JvmStatic
    fun navigate(context: Context, callback: (Nothing) -> Unit) {
        val user = FirebaseAuth.getInstance().currentUser
        // With nobody signed in there is no entry to delete, so an already completed task is used
        // and the completion handler still runs. The dotted path addresses one key inside the
        // devices map, so FieldValue.delete removes only this device's entry.
        // addOnCompleteListener fires on success and failure alike, so the handler is reached
        // either way.
        val release: Task<*> = if (user == null) Tasks.forResult(null) else FirebaseFirestore.getInstance()
            .collection("users").document(user.uid)
            .update("devices.${DeviceInfo.getDeviceId(context)}", FieldValue.delete())
        (release as Task<Any?>).addOnCompleteListener(AuthFailureHandler(1, callback as (Any?) -> Unit))
    }
}
