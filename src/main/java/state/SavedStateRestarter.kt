package state

import android.os.Bundle

import androidx.savedstate.SavedStateRegistry as StateRegistry
import androidx.savedstate.SavedStateRegistry.SavedStateProvider as StateProvider

import base.BaseActivity

// Serves two providers: mode 0 saves the classes to restore, mode 1 saves an empty bundle for an activity
class SavedStateRestarter private constructor(val mode: Int, val target: Any) : StateProvider {

    /**
     * Starts with an empty class set and registers itself under the restarter key.
     */
    constructor(registry: StateRegistry) : this(0, mutableSetOf<String>()) {
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this)
    }

    constructor(activity: BaseActivity) : this(1, activity)

    override fun saveState(): Bundle = when (mode) {
        0 -> Bundle().apply {
            // The set is copied into an ArrayList because Bundle stores string lists only as
            // ArrayList.
            putStringArrayList("classes_to_restore", ArrayList(target as MutableSet<String>))
        }
        else -> Bundle().also {
            (target as BaseActivity).getDelegate()
        }
    }
}
