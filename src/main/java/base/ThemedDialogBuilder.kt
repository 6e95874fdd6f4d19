package base

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Builds the app's AppCompat alert dialogs.
 */
class ThemedDialogBuilder(context: Context) : AlertDialog.Builder(context)
