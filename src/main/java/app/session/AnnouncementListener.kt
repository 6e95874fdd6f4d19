package app.session

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref

/**
 * Firestore listener for user-specific announcement documents.
 * On receiving an update, displays it as a dialog,
 * or falls back to the global announcements listener when there is no message.
 */
internal class AnnouncementListener(
    private val context: androidx.fragment.app.FragmentActivity,
    private val target: String,
    private val listenerRef: Ref.ObjectRef<ListenerRegistration?>,
    private val db: FirebaseFirestore
) : EventListener<DocumentSnapshot> {
    override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                if (error != null) {
                    // The error is only logged. Any dialog already shown stays as it is.
                    android.util.Log.e("AnnouncementManager", "Error escuchando anuncios de usuario: ${error.localizedMessage}")
                    return
                }

                // Read before the existence check so the else branch can test it. It is "" when
                // the snapshot is null or missing.
                val msg = snapshot?.getString("message") ?: ""
                if (snapshot != null && snapshot.exists() && msg.isNotBlank()) {
                    val title = snapshot.getString("title") ?: "Aviso"
                    val btnText = snapshot.getString("buttonText") ?: "Ver más"
                    val btnUrl = snapshot.getString("buttonUrl") ?: ""
                    AnnouncementDialogs.showAnnouncement(context, title, msg, btnText, btnUrl)
                } else {
                    // Si no hay anuncio para este usuario, escuchar el anuncio global
                    if (target != "global" && listenerRef.element == null) {
                        // Attached only from a user-specific listener and only once. The
                        // registration is kept in listenerRef so later empty snapshots skip this
                        // branch.
                        listenerRef.element = db.collection("announcements").document("global")
                            .addSnapshotListener(SubscriptionSnapshotListener(context, 0))
                    } else if (msg.isBlank()) {
                        // Reached when this is the global listener, or when the global one is
                        // already attached, and there is no message.
                        AnnouncementDialogs.dismissDialog()
                    }
                }
            }
}
