/*
 * Reacts to live Firestore document snapshots in one of two modes chosen at construction. Mode 0
 * shows or hides an announcement dialog on the host activity, based on the snapshot's message
 * fields. Any other mode runs on TrialExpiredActivity: once the user record shows an active
 * subscription, it stops listening and rechecks access through SubscriptionNavigator.
 */
package app.session;

import android.widget.Toast;

import com.example.allieplus.TrialExpiredActivity;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import kotlin.text.StringsKt;
import app.access.SubscriptionNavigator;

public final class SubscriptionSnapshotListener implements EventListener {
    public final int type;
    public final androidx.fragment.app.FragmentActivity host;

    public SubscriptionSnapshotListener(androidx.fragment.app.FragmentActivity host, int i) {
        this.type = i;
        this.host = host;
    }

    @Override // com.google.firebase.firestore.EventListener
    public final void onEvent(Object obj, FirebaseFirestoreException firebaseFirestoreException) {
        boolean paidActiveLocal;
        long paidUntilLong;
        int i = this.type;
        androidx.fragment.app.FragmentActivity host = this.host;
        switch (i) {
            case 0:
                DocumentSnapshot snapshot = (DocumentSnapshot) obj;
                // On an error, the current announcement is left as it is.
                if (firebaseFirestoreException != null) {
                    return;
                }
                String text = snapshot != null ? snapshot.getString("message") : null;
                if (text == null) {
                    text = "";
                }
                // A missing document or a blank message removes any announcement being shown.
                if (snapshot == null || !snapshot.exists() || StringsKt.isBlank(text)) {
                    AnnouncementDialogs.dismissDialog();
                    return;
                }
                // A missing title, button text or URL falls back to "Aviso", "Ver más" or an empty
                // URL.
                String title = snapshot.getString("title");
                if (title == null) {
                    title = "Aviso";
                }
                String btnText = snapshot.getString("buttonText");
                if (btnText == null) {
                    btnText = "Ver más";
                }
                String btnUrl = snapshot.getString("buttonUrl");
                AnnouncementDialogs.showAnnouncement(host, title, text, btnText, btnUrl != null ? btnUrl : "");
                return;
            default:
                // The host must be a TrialExpiredActivity here, or the cast throws.
                TrialExpiredActivity trialExpiredActivity = (TrialExpiredActivity) host;
                DocumentSnapshot snapshot2 = (DocumentSnapshot) obj;
                int flag = TrialExpiredActivity.defaultFlag;
                // Errors, missing snapshots and absent documents are ignored, so the screen stays
                // as it is until a valid snapshot arrives.
                if (firebaseFirestoreException == null && snapshot2 != null && snapshot2.exists()) {
                    Boolean isPaidActiveBool = snapshot2.getBoolean("isPaidActive");
                    paidActiveLocal = isPaidActiveBool != null ? isPaidActiveBool.booleanValue() : false;
                    Long paidUntilTimestamp2 = snapshot2.getLong("paidUntil");
                    paidUntilLong = paidUntilTimestamp2 != null ? paidUntilTimestamp2.longValue(): 0L;
                    long currentTimestamp = System.currentTimeMillis();

                    // This uses the same rule as the access check: isPaidActive is true, or
                    // paidUntil is after the current time. For example, paidUntil 0 with
                    // isPaidActive false keeps the user on this screen.
                    if (paidActiveLocal || paidUntilLong > currentTimestamp) {
                        // Toast duration 1 is Toast.LENGTH_LONG.
                        Toast.makeText(trialExpiredActivity, "¡Suscripción activada con éxito! Disfruta de AlliePlus.", 1).show();
                        // The listener is removed and cleared before navigation, so later
                        // snapshots don't show the toast and recheck access again.
                        ListenerRegistration l = trialExpiredActivity.userListener;
                        if (l != null) {
                            l.remove();
                        }
                        trialExpiredActivity.userListener = null;
                        SubscriptionNavigator.checkAccess(trialExpiredActivity, new AuthRedirectHandler(trialExpiredActivity, 1));
                    }
                }
                return;
        }
    }
}
