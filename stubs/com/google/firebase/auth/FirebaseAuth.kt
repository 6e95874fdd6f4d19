// Stand-in for Firebase Authentication (not served by any registry): accounts by email and
// password, kept in memory for this process. Results come back as play-services Tasks, whose
// listeners run on the main looper.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

open class FirebaseAuthException(message: String) : FirebaseException(message)

class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)

interface AuthResult {
    val user: FirebaseUser?
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    /**
     * Sends nothing and succeeds at once, unlike Firebase, which emails a verification link.
     */
    fun sendEmailVerification(): Task<Void> = Tasks.forResult(null)
}

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = LinkedHashMap<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        checkEmail(email)?.let { return Tasks.forException(it) }
        if (password.length < 6) {
            // Fails with a plain FirebaseAuthException, where Firebase throws
            // FirebaseAuthWeakPasswordException.
            return Tasks.forException(FirebaseAuthException("The given password is invalid. [ Password should be at least 6 characters ]"))
        }
        if (accounts.containsKey(email.lowercase())) {
            return Tasks.forException(FirebaseAuthUserCollisionException("The email address is already in use by another account."))
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), email, null)
        accounts[email.lowercase()] = Account(user, password)
        signedIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(this) {
        checkEmail(email)?.let { return Tasks.forException(it) }
        val account = accounts[email.lowercase()]
            ?: return Tasks.forException(FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted."))
        // Firebase gives FirebaseAuthInvalidCredentialsException for a wrong password; this stub
        // gives a plain FirebaseAuthException.
        if (account.password != password) {
            return Tasks.forException(FirebaseAuthException("The password is invalid or the user does not have a password."))
        }
        signedIn(account.user)
    }

    /** The stand-in's custom token is the uid of an existing account. */
    fun signInWithCustomToken(token: String): Task<AuthResult> = synchronized(this) {
        val account = accounts.values.firstOrNull { it.user.uid == token }
            ?: return Tasks.forException(FirebaseAuthException("The custom token format is incorrect."))
        signedIn(account.user)
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(this) {
        checkEmail(email)?.let { return Tasks.forException(it) }
        if (!accounts.containsKey(email.lowercase())) {
            return Tasks.forException(FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted."))
        }
        // Sends no email, so success only means the account exists, unlike Firebase, which emails
        // a reset link.
        Tasks.forResult(null)
    }

    fun signOut() {
        currentUser = null
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(object : AuthResult {
            override val user = user
        })
    }

    private fun checkEmail(email: String): FirebaseAuthException? =
        if (Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) null
        else FirebaseAuthException("The email address is badly formatted. [ invalid-email ]")

    companion object {
        internal var instance: FirebaseAuth? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseAuth = instance ?: FirebaseAuth().also { instance = it }
    }
}
