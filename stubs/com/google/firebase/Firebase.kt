// Stand-in for Firebase common (not served by any registry): the Timestamp and exception types
// the app uses, written from its callers.
package com.google.firebase

import java.util.Date

open class FirebaseException(message: String) : Exception(message)

class FirebaseNetworkException(message: String) : FirebaseException(message)

/**
 * Takes milliseconds, unlike Firebase's Timestamp, which takes seconds and nanoseconds.
 */
class Timestamp(private val millis: Long) {
    fun toDate(): Date = Date(millis)

    companion object {
        @JvmStatic
        fun now(): Timestamp = Timestamp(System.currentTimeMillis())
    }
}
