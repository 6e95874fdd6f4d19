/*
 * Shows a backend connection error on the login screen by hiding the QR progress bar and putting
 * the error code into the status text; views that are null are skipped.
 */
package app.session;

import android.view.View;
import android.widget.TextView;

import com.example.allieplus.LoginActivity;

public final class LoginErrorRunnable implements Runnable {
    public final LoginActivity activity;
    public final int errorCode;
    public LoginErrorRunnable(LoginActivity loginActivity, int errorCode) {
        this.activity = loginActivity;
        this.errorCode = errorCode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LoginActivity loginActivity = this.activity;
        View view = loginActivity.qrProgressBar;
        // 8 is View.GONE.
        if (view != null) view.setVisibility(8);
        TextView textView = loginActivity.qrStatusText;
        if (textView != null) textView.setText("Error al conectar backend (" + this.errorCode + ")");
        TextView textView2 = loginActivity.qrStatusText;
        // -65536 is opaque red (Color.RED).
        if (textView2 != null) textView2.setTextColor(-65536);
    }
}
