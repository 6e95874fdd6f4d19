/*
 * Pairs an activity with a flag for returning an image path; finish only closes that activity.
 */
package app.tasks

import android.app.Activity

/**
 * The scan screen's controller: CallbackRunnable kind 0 returns its result to [activity].
 */
class CaptureController(val activity: Activity, val returnImagePath: Boolean) {
    fun finish() {
        activity.finish()
    }
}
