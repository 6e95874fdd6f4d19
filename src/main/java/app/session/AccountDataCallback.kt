/*
 * Fills the account screen from one Firestore account document: the user's name, the plan label
 * with its colour and end date, the device limit and the list of registered devices. It is invoked
 * with a single snapshot and writes straight into the views of AccountActivity. When the document
 * does not exist, it shows a toast and returns, leaving every view except the loading overlay
 * unchanged. Each entry of the devices map becomes a DeviceItem, and the entry whose key equals
 * currentDeviceId is flagged. The sorted list is then given to a new ChannelListAdapter on the
 * activity's RecyclerView.
 */
package app.session

import android.graphics.Color
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.example.allieplus.AccountActivity
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Callback used to populate the account info and device list.
 */
internal class AccountDataCallback(
    private val activity: AccountActivity,
    private val user: FirebaseUser,
    private val currentDeviceId: String
) : (DocumentSnapshot) -> Unit{
    override operator fun invoke(doc: DocumentSnapshot) {
            // The overlay is hidden before the exists check, so it is cleared on both the missing
            // and the filled path.
            activity.loadingOverlay.visibility = View.GONE
            
            if (!doc.exists()) {
                Toast.makeText(activity, "No se encontraron datos de la cuenta", Toast.LENGTH_SHORT).show()
                return
            }

            val fallbackName = "Usuario AllieTV+"
            // A blank stored name is not null, so the elvis chain keeps it; for example, a name of
            // "  " is chosen here and then replaced by fallbackName on the next line.
            val name = doc.getString("name") ?: user.displayName ?: fallbackName
            activity.textUserName.text = if (name.isNotBlank()) name else fallbackName
            
            // Subscriptions
            val isPaidActive = doc.getBoolean("isPaidActive") ?: false
            val paidUntil = doc.getLong("paidUntil") ?: 0L
            val currentPlan = doc.getString("currentPlan") ?: ""
            
            val nowMillis = System.currentTimeMillis()
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            
            // Either condition is enough, so isPaidActive true with paidUntil 0 still takes the
            // paid branch.
            if (isPaidActive || paidUntil > nowMillis) {
                // Paid subscription
                val planDisplayName = when (currentPlan) {
                    "annual", "anual" -> "Plan Anual"
                    "semestral", "semiannual" -> "Plan 6 Meses"
                    "mensual", "monthly" -> "Plan Mensual"
                    else -> "Suscripción Activa"
                }
                activity.textCurrentPlan.text = planDisplayName
                activity.textCurrentPlan.setTextColor(Color.parseColor("#30D158")) // Success Green
                
                // A paidUntil of 0 means no stored end time, so open-ended text is shown instead
                // of a date.
                if (paidUntil > 0) {
                    activity.textExpirationDate.text = dateFormat.format(Date(paidUntil))
                } else {
                    activity.textExpirationDate.text = "Activo sin fecha límite"
                }
            } else {
                // Free Trial
                activity.textCurrentPlan.text = "Periodo de Prueba (24h)"
                activity.textCurrentPlan.setTextColor(Color.parseColor("#FF9F0A")) // Warning/Orange
                
                val createdAt = doc.getLong("createdAt") ?: nowMillis
                val trialHours = doc.getLong("trialHours") ?: 24L
                // Trial end is createdAt plus hours in milliseconds, e.g. createdAt 1_000_000 with
                // the default 24 gives 1_000_000 + 86_400_000 = 87_400_000; a missing createdAt
                // uses now, so the end shows as 24h from now.
                val trialEndMillis = createdAt + (trialHours * 60 * 60 * 1000)
                
                activity.textExpirationDate.text = dateFormat.format(Date(trialEndMillis))
            }
            
            // Device details
            val maxDevices = doc.getLong("maxDevices") ?: 3L
            activity.textMaxDevices.text = maxDevices.toString()
            
            // Registered devices
            @Suppress("UNCHECKED_CAST")
            val devicesMap = doc.get("devices") as? Map<String, Map<String, Any>> ?: emptyMap<String, Map<String, Any>>()
            val deviceList = mutableListOf<DeviceItem>()
            for ((id, map) in devicesMap) {
                val deviceName = map["deviceName"] as? String ?: "Dispositivo Desconocido"
                // Only a stored Long is used; any other type becomes 0, which sorts such a device
                // after every dated one.
                val lastLogin = map["lastLogin"] as? Long ?: 0L
                
                deviceList.add(DeviceItem(
                    id = id,
                    name = deviceName,
                    lastLoginTimestamp = lastLogin,
                    isCurrentDevice = id == currentDeviceId
                ))
            }
            
            // Sort list so that current device appears first, then most recently logged in
            deviceList.sortByDescending { if (it.isCurrentDevice) Long.MAX_VALUE else it.lastLoginTimestamp }
            
            // The count is not capped, so more stored devices than maxDevices shows, e.g., "(4 /
            // 3)".
            activity.headerDevicesCount.text = "DISPOSITIVOS REGISTRADOS (${deviceList.size} / $maxDevices)"
            // The items are copied into an ArrayList<Any> to match the adapter's constructor.
            activity.recyclerDevices.adapter = ChannelListAdapter(ArrayList<Any>(deviceList))
        }
}
