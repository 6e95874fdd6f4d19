/*
 * Shows at most one announcement dialog at a time, keeping the live dialog and its message in two
 * shared fields. showAnnouncement skips a request whose message is already on screen; otherwise it
 * closes the previous dialog, builds a new one from a layout and records it. The close and action
 * buttons get listener objects that dismiss it, and both dismissDialog and the action listener
 * reset the shared fields.
 */
package app.session

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.example.allieplus.R

object AnnouncementDialogs {
    var dialog: Dialog? = null
    var message: String = ""

    @JvmStatic
    fun dismissDialog() {
        // Any exception from dismiss is printed, and the fields below are cleared regardless.
        try {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dialog = null
        message = ""
    }

    @JvmStatic
    fun showAnnouncement(
    activity: FragmentActivity,
    title: String,
    message: String,
    actionLabel: String,
    actionUrl: String
) {
    // A dialog cannot be shown for a finishing or destroyed activity, so the request is dropped.
    if (activity.isFinishing || activity.isDestroyed) return
    // The same message is already on screen
    if (AnnouncementDialogs.dialog != null && AnnouncementDialogs.dialog!!.isShowing && AnnouncementDialogs.message == message) return

    AnnouncementDialogs.dismissDialog()

    val inflater = LayoutInflater.from(activity)
    val dialogView = inflater.inflate(R.layout.dialog_announcement_ios, null)
    val tvTitle = dialogView.findViewById<TextView>(R.id.dialog_announcement_title)
    val tvMessage = dialogView.findViewById<TextView>(R.id.dialog_announcement_message)
    val btnAction = dialogView.findViewById<TextView>(R.id.dialog_announcement_btn_action)
    val btnClose = dialogView.findViewById<TextView>(R.id.dialog_announcement_btn_close)

    tvTitle.text = title.ifBlank { "Aviso" }
    tvMessage.text = message

    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(dialogView)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // The action button appears only when there is a non-blank link; a blank label then falls back
    // to a default text.
    if (actionUrl.isNotBlank()) {
        btnAction.visibility = View.VISIBLE
        btnAction.text = actionLabel.ifBlank { "Ver enlace" }
        btnAction.setOnClickListener(ActionClickListener(dialog, actionUrl, activity, 0))
    } else {
        btnAction.visibility = View.GONE
    }

    btnClose.setOnClickListener(ClickHandler(dialog, 1))

    // Recording the dialog and message before show lets the duplicate check above skip a repeat
    // call for the same message.
    AnnouncementDialogs.dialog = dialog
    AnnouncementDialogs.message = message
    dialog.show()
}
}
