/*
 * Generates a random UUID string once and reads it back from private preferences on every later
 * call.
 */
package util

import android.content.Context
import java.util.UUID

object DeviceInfo {
    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * this device until the app's data is cleared.
     */
    @JvmStatic
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE)
        // apply writes to disk later but updates the in-memory preferences at once, so the next
        // call in the same process returns the same id.
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
