/*
 * One click listener class serves three buttons, chosen by the mode number given at construction.
 * Mode 0 closes an announcement dialog, clears the shared AnnouncementDialogs state and opens the
 * action link. Mode 1 toggles password visibility on LoginActivity, and any other mode does the
 * same toggle on RegisterActivity. The three untyped constructor values are cast differently in
 * each branch, so a caller must pass them in the order its mode expects, or the click throws a
 * ClassCastException.
 */
package app.session

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.example.allieplus.LoginActivity
import com.example.allieplus.R
import com.example.allieplus.RegisterActivity
import kotlin.jvm.internal.Ref

class ActionClickListener(
    private val capturedDialog: Any,
    private val capturedActionUrl: Any,
    private val capturedContext: KeyEvent.Callback,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                    val dialog = capturedDialog as Dialog
                    val actionUrl = capturedActionUrl as String
                    val activity = capturedContext as FragmentActivity
                    dialog.dismiss()
                    // Resets the shared state to match what dismissDialog leaves behind, so it no
                    // longer refers to the dismissed dialog.
                    AnnouncementDialogs.dialog = null
                    AnnouncementDialogs.message = ""
                    // A malformed link or no app able to view it makes this throw; the error is
                    // only printed and the dialog stays closed.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl))
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            1 -> {
                    val capturedPassVisible = capturedDialog as Ref.BooleanRef
                    val capturedActivity = capturedActionUrl as LoginActivity
                    val capturedEyeIcon = capturedContext as ImageView
                    // The BooleanRef is owned by whoever built the listener, so the flipped value
                    // persists from one click to the next.
                    capturedPassVisible.element = !capturedPassVisible.element
                    if (capturedPassVisible.element) {
                        capturedActivity.editPass.inputType = 145
                        // The icon shows what the next click will do: hide while the text is
                        // visible, show while it is masked.
                        capturedEyeIcon.setImageResource(R.drawable.ic_eye_hide)
                    } else {
                        capturedActivity.editPass.inputType = 129
                        capturedEyeIcon.setImageResource(R.drawable.ic_eye_show)
                    }
                    // Places the cursor after the last character, so typing continues at the end
                    // after the input type switch.
                    capturedActivity.editPass.setSelection(capturedActivity.editPass.text.length)
                }
            else -> {
                    // Same toggle as mode 1, applied to RegisterActivity's password field and eye
                    // icon.
                    val capturedPassVisible_1 = capturedDialog as Ref.BooleanRef
                    val capturedActivity_1 = capturedActionUrl as RegisterActivity
                    val capturedEyeIcon_1 = capturedContext as ImageView
                    capturedPassVisible_1.element = !capturedPassVisible_1.element
                    if (capturedPassVisible_1.element) {
                        capturedActivity_1.editPass.inputType = 145
                        capturedEyeIcon_1.setImageResource(R.drawable.ic_eye_hide)
                    } else {
                        capturedActivity_1.editPass.inputType = 129
                        capturedEyeIcon_1.setImageResource(R.drawable.ic_eye_show)
                    }
                    capturedActivity_1.editPass.setSelection(capturedActivity_1.editPass.text.length)
                }
        }
    }
}
