/*
 * Dispatches clicks by action code over an untyped target and argument: code 0 treats them as an
 * AlertDialog and a Function0, and any other code as a ChannelListAdapter and the Channel clicked.
 */
package app.session;

import android.view.View;

import com.example.allieplus.AccountActivity;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.functions.Function0;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final Object target;
    public final Object argument;

    public DialogClickListener(Object target, Object argument, int i) {
        this.action = i;
        this.target = target;
        this.argument = argument;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.action;
        Object argument = this.argument;
        Object target = this.target;
        switch (i) {
            case 0:
                AlertDialog dialog = (AlertDialog) target;
                Function0 confirmAction = (Function0) argument;
                int flags = AccountActivity.DEFAULT_FLAGS;
                // The dialog is dismissed before the confirm action runs, so that action starts
                // with the dialog already closed.
                dialog.dismiss();
                confirmAction.invoke();
                return;
            default:
                // The adapter's extra must be a ResultHandler, which receives the selected
                // channel.
                ChannelListAdapter adapter = (ChannelListAdapter) target;
                Channel selectedChannel = (Channel) argument;
                ((ResultHandler) adapter.getExtra()).invoke(selectedChannel);
                return;
        }
    }
}
