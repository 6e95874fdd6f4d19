/*
 * Handles the buttons of the account screen, chosen by the action code given at construction: 0
 * closes the activity, 1 asks before sending a password-reset email, and any other code asks
 * before logging out. Both confirmations go through AccountActivity.showDialog, which receives the
 * action object to run.
 */
package app.session;

import android.graphics.Color;
import android.view.View;

import com.example.allieplus.AccountActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public final class AccountActionListener implements View.OnClickListener {
    public final int action;
    public final AccountActivity activity;

    public AccountActionListener(AccountActivity accountActivity, int i) {
        this.action = i;
        this.activity = accountActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        AccountActivity accountActivity = this.activity;
        switch (i) {
            case 0:
                int closeFlags = AccountActivity.DEFAULT_FLAGS;
                accountActivity.finish();
                return;
            case 1:
                int resetFlags = AccountActivity.DEFAULT_FLAGS;
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                String emailAddress = user != null ? user.getEmail() : null;
                // A missing user or email becomes an empty string, so neither the message nor
                // PasswordResetAction ever gets null.
                if (emailAddress == null) {
                    emailAddress = "";
                }
                // The address shown is the same one passed to PasswordResetAction, so the user
                // sees where the mail will go.
                String text = "Se enviará un correo electrónico a " + emailAddress + " con las instrucciones para restablecer tu contraseña. ¿Deseas continuar?";
                Color.parseColor("#0A84FF");
                accountActivity.showDialog("Cambiar contraseña", text, "Enviar corrreo", new PasswordResetAction(emailAddress, accountActivity));
                return;
            // Every code other than 0 and 1 lands here, so an unknown code acts as logout.
            default:
                int logoutFlags = AccountActivity.DEFAULT_FLAGS;
                Color.parseColor("#FF3B30");
                accountActivity.showDialog("Cerrar Sesión", "¿Estás seguro de que deseas cerrar sesión en este dispositivo?\n\nAl cerrar sesión, este equipo liberará su cupo en tu cuenta para que pueda ser utilizado en otro dispositivo.", "Cerrar Sesión", new LogoutAction(accountActivity));
                return;
        }
    }
}
