/*
 * Decides whether a signed-in user may use this device from a snapshot of the user's Firestore
 * document, and reports the outcome through the callback. A missing document is created with this
 * device as its first entry. Otherwise the checks run in this order: account block, subscription
 * or trial expiry, device block, then device limit. Known devices get their login time refreshed,
 * and new devices are added when there is room. Each outcome is reported either directly with an
 * ErrorState or TrialExpiredState, or later from a Firestore task listener.
 */
package app.session;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class DeviceAccessChecker implements Function1 {
    public final FirebaseUser user;
    public final long now;
    public final String deviceId;
    public final String deviceName;
    public final DocumentReference userDoc;
    public final Function1 callback;
    public DeviceAccessChecker(FirebaseUser firebaseUser, long now, String deviceId, String deviceName, DocumentReference documentReference, Function1 callback) {
        this.user = firebaseUser;
        this.now = now;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.userDoc = documentReference;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        boolean blockedBool;
        Object blockedObj;

        DocumentSnapshot snap = (DocumentSnapshot) obj;
        boolean exists = snap.exists();
        FirebaseUser firebaseUser = this.user;
        long now = this.now;
        String deviceId = this.deviceId;
        String deviceName = this.deviceName;
        DocumentReference documentReference = this.userDoc;
        Function1 callback = this.callback;
        Task update;
        // On first login a fresh record is written with merge, so any fields already there are
        // kept. createdAt = now starts the trial clock, and the device is stored already
        // registered.
        if (!exists) {
            String email = firebaseUser.getEmail();
            if (email == null) {
                email = "";
            }
            Pair<String, ? extends Object> pair = TuplesKt.to("email", email);
            // New accounts allow 3 devices, while an existing record without maxDevices falls back
            // to 1.
            Pair<String, ? extends Object> pair2 = TuplesKt.to("maxDevices", 3L);
            Boolean blockedInit = false;
            Pair<String, ? extends Object> pair3 = TuplesKt.to("isBlocked", blockedInit);
            Pair<String, ? extends Object> pair4 = TuplesKt.to("createdAt", now);
            Pair<String, ? extends Object> pair5 = TuplesKt.to("name", "");
            Pair<String, ? extends Object> pair6 = TuplesKt.to(
                    "devices",
                    MapsKt.mapOf(TuplesKt.to(deviceId, MapsKt.mapOf(
                            TuplesKt.to("deviceName", deviceName),
                            TuplesKt.to("lastLogin", now),
                            TuplesKt.to("addedAt", now),
                            TuplesKt.to("isBlocked", blockedInit)
                    )))
            );
            update = documentReference.set(MapsKt.mapOf(pair, pair2, pair3, pair4, pair5, pair6), SetOptions.merge());
            ResultForwarder successHandler = new ResultForwarder(2, callback);
            update.addOnSuccessListener(new androidx.core.app.f_2(successHandler, 25)).addOnFailureListener(new AuthFailureHandler(4, callback));
            return Unit.INSTANCE;
        }
        // A missing isBlocked is treated as not blocked, and a blocked account stops before any
        // device is touched.
        Boolean user = snap.getBoolean("isBlocked");
        blockedBool = user != null ? user.booleanValue() : false;
        if (blockedBool) {
            ErrorState blockedAccountState = new ErrorState("Tu cuenta ha sido suspendida. Contacta al administrador.");
            callback.invoke(blockedAccountState);
            return Unit.INSTANCE;
        }

        Boolean paid = snap.getBoolean("isPaidActive");
        boolean isPaidActive = paid != null ? paid.booleanValue() : false;
        Long paidUntil = snap.getLong("paidUntil");
        long paidUntilLong = paidUntil != null ? paidUntil.longValue() : 0L;
        boolean hasActiveSubscription = false;
        // Either condition grants access: isPaidActive is true, or paidUntil is later than now.
        if (isPaidActive) {
            hasActiveSubscription = true;
        } else {
            boolean isFuturePaidUntil = paidUntilLong > now;
            if (isFuturePaidUntil) {
                hasActiveSubscription = true;
            }
        }
        // Only unpaid users reach the expiry checks; a missing createdAt counts as now and a
        // missing trialHours as 24.
        if (!hasActiveSubscription) {
            Long createdAt = snap.getLong("createdAt");
            long creationTime = createdAt != null ? createdAt.longValue() : now;
            Long trialHoursObj = snap.getLong("trialHours");
            long trialHours = trialHoursObj != null ? trialHoursObj.longValue() : 24L;

            long msPassed = now - creationTime;
            // Elapsed time is in hours as a double. For example, 90,000,000 ms since creation
            // gives 25.0 hours, which ends the trial under the default of 24.
            double trialHoursPassed = (msPassed / 3600000.0);
            // A paidUntil that is set but already past reports an expired subscription. This check
            // comes before the trial check, so a lapsed payer sees the subscription reason even if
            // the trial hours have also run out.
            if (paidUntilLong > 0 && paidUntilLong <= now) {
                TrialExpiredState trialExpiredStateSubscription = new TrialExpiredState("subscription");
                callback.invoke(trialExpiredStateSubscription);
                return Unit.INSTANCE;
            } else if (trialHoursPassed >= trialHours) {
                TrialExpiredState trialExpiredStateTrial = new TrialExpiredState("trial");
                callback.invoke(trialExpiredStateTrial);
                return Unit.INSTANCE;
            }
        }

        Long maxObj = snap.getLong("maxDevices");
        long maxDevices = maxObj != null ? maxObj.longValue() : 1L;
        Object devicesObj = snap.get("devices");

        // A devices field that is absent or not a map counts as empty, so the user is treated as
        // having no devices.
        Map devices = null;
        if (devicesObj instanceof Map) {
            devices = (Map) devicesObj;
        }
        if (devices == null) {
            devices = MapsKt.emptyMap();
        }

        // For a known device, a per-device isBlocked that is not a Boolean counts as not blocked.
        if (devices.containsKey(deviceId)) {
            Map deviceData = (Map) devices.get(deviceId);
            blockedBool = false;
            if (deviceData != null) {
                blockedObj = deviceData.get("isBlocked");
            } else {
                blockedObj = null;
            }
            if (blockedObj instanceof Boolean) {
                blockedBool = (Boolean) blockedObj;
            }
            if (blockedBool) {
                ErrorState deviceBlockedState = new ErrorState(android.support.v4.media.m_2.o("Este dispositivo (", deviceName, ") ha sido bloqueado por el administrador."));
                callback.invoke(deviceBlockedState);
                return Unit.INSTANCE;
            }

            // An allowed known device has its lastLogin set to now. The complete listener receives
            // both the success and the failure of that write.
            Task lastLoginTask = documentReference.update(android.support.v4.media.m_2.o("devices.", deviceId, ".lastLogin"), Long.valueOf(now));
            AuthFailureHandler failureHandler = new AuthFailureHandler(5, callback);
            lastLoginTask.addOnCompleteListener(failureHandler);
            return Unit.INSTANCE;
        }

        // The limit counts only the entries already stored, and this device is not among them. For
        // example, with maxDevices 3, three stored devices reject a fourth, while two stored let
        // it in.
        if (devices.size() >= maxDevices) {
            ErrorState limitReachedState = new ErrorState("Límite alcanzado (" + maxDevices + " dispositivo(s) máx). Contacta al administrador para habilitar este dispositivo.");
            callback.invoke(limitReachedState);
            return Unit.INSTANCE;
        }

        Map<String, ? extends Object> deviceInfo = MapsKt.mapOf(
                TuplesKt.to("deviceName", deviceName),
                TuplesKt.to("lastLogin", now),
                TuplesKt.to("addedAt", now),
                TuplesKt.to("isBlocked", false)
        );
        // Registers the new device as unblocked; on success, ResultForwarder passes
        // EmptyState.instance to the callback.
        Task addDeviceTask = documentReference.update(android.support.v4.media.m_2.z("devices.", deviceId), deviceInfo);
        ResultForwarder updateResultHandler = new ResultForwarder(0, callback);
        addDeviceTask.addOnSuccessListener(new androidx.core.app.f_2(updateResultHandler, 18))
                .addOnFailureListener(new AuthFailureHandler(0, callback));

        return Unit.INSTANCE;
    }
}
