/*
 * Writes a warning to logcat under the tag FailureListener, with the kind number and the
 * exception's stack trace.
 */
package app.listeners

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

/**
 * Logs a failed background task that nothing else waits for; kind tells which task it was.
 */
class FailureListener(private val kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("FailureListener", "Task $kind failed", e)
    }
}
