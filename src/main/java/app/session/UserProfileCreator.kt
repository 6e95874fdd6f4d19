/*
 * Creates the Firestore profile for a newly registered account from the AuthResult. It writes
 * trial defaults to the user's uid document in users with merge. On success it hands off to
 * AuthResultDispatcher kind 0, which sends the verification email and reports EmptyState.instance;
 * on failure it reports a profile-save ErrorState.
 */
package app.session

import com.google.firebase.auth.AuthResult
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions

class UserProfileCreator(private val name: String, private val email: String, private val phone: String, private val callback: RegisterResultHandler) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val firebaseUser = (p1 as AuthResult).user
        // Without a user in the result, no document is written and an error is reported.
        if (firebaseUser != null) {
            val trialHours = 24L
            val createdAt = System.currentTimeMillis()
            val maxDevices = 3L
            val userData = mapOf(
                "name" to name.trim(),
                "email" to email.trim(),
                "phone" to phone.trim(),
                "createdAt" to createdAt,
                "trialHours" to trialHours,
                "isPaidActive" to false,
                "paidUntil" to 0L,
                "isBlocked" to false,
                "maxDevices" to maxDevices,
                "devices" to emptyMap<String, Any>()
            )
            val userDb = FirebaseFirestore.getInstance().collection("users").document(firebaseUser.uid)
            // Merge keeps any fields already in the document that this map does not name.
            userDb.set(userData, SetOptions.merge())
                .addOnSuccessListener(androidx.core.app.f_2(AuthResultDispatcher(firebaseUser, callback, 0), 23))
                .addOnFailureListener(RegisterFailureListener(callback, 1))
        } else callback.invoke(ErrorState("Error al crear usuario."))
    }
}
