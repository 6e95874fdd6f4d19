/*
 * Shows the paywall screen for a user whose trial or subscription has ended. It lets them pick one
 * of three plans, pay, or log out. onCreate picks a TV or handset layout, sets the title text from
 * the "extra_reason" extra, and hands every click to PlanButtonListener with the activity and an
 * index. Between onStart and onStop, two Firestore snapshot listeners follow the user's document
 * and an announcements document, and onStop removes both. The listeners call back through
 * selectPlan, setLoading and showStatus.
 */
package com.example.allieplus

import android.app.UiModeManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

import base.BaseActivity

import app.session.AnnouncementListener
import app.session.PlanButtonListener
import app.session.SubscriptionSnapshotListener

import kotlin.jvm.internal.Ref

class TrialExpiredActivity : BaseActivity() {

    lateinit var cardPlanMonthly: LinearLayout
    lateinit var cardPlanSemiannual: LinearLayout
    lateinit var cardPlanAnnual: LinearLayout
    lateinit var btnPay: Button
    lateinit var btnLogout: TextView
    lateinit var progressBar: ProgressBar
    lateinit var textStatus: TextView
    @JvmField
    var userListener: ListenerRegistration? = null

    var announcementListener: ListenerRegistration? = null
    /**
     * Changed only by selectPlan; onCreate calls selectPlan("monthly") so the card backgrounds
     * match this starting value.
     */
    var selectedPlan: String = "monthly"
    val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        const val defaultFlag = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // Both layouts need the plan card, button, progress and status ids, since those go into
        // non-null lateinit fields; the title and subtitle views are used with ?. and may be
        // absent.
        if (uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            setContentView(R.layout.activity_trial_expired_tv)
        } else {
            setContentView(R.layout.activity_trial_expired)
        }

        cardPlanMonthly = findViewById(R.id.card_plan_monthly)
        cardPlanSemiannual = findViewById(R.id.card_plan_semiannual)
        cardPlanAnnual = findViewById(R.id.card_plan_annual)
        btnPay = findViewById(R.id.btn_pay)
        btnLogout = findViewById(R.id.btn_logout)
        progressBar = findViewById(R.id.progress_bar)
        textStatus = findViewById(R.id.text_status)

        val textTitle = findViewById<TextView>(R.id.text_expired_title)
        val textSubtitle = findViewById<TextView>(R.id.text_expired_subtitle)
        // A missing extra counts as "trial", and any value other than "subscription" shows the
        // trial text.
        val reason = intent.getStringExtra("extra_reason") ?: "trial"
        if (reason == "subscription") {
            textTitle?.text = "SUSCRIPCIÓN VENCIDA"
            textSubtitle?.text = "Tu suscripción ha finalizado. Selecciona tu plan para renovar el acceso a AlliePlus:"
        } else {
            textTitle?.text = "PERIODO DE PRUEBA FINALIZADO"
            textSubtitle?.text = "Tu periodo de prueba de 24 horas ha concluido. Selecciona tu plan para activar tu suscripción:"
        }

        // All five controls share one listener class; the index, 0 to 4, is what tells the clicks
        // apart.
        cardPlanMonthly.setOnClickListener(PlanButtonListener(this, 0))
        cardPlanSemiannual.setOnClickListener(PlanButtonListener(this, 1))
        cardPlanAnnual.setOnClickListener(PlanButtonListener(this, 2))

        btnPay.setOnClickListener(PlanButtonListener(this, 3))

        btnLogout.setOnClickListener(PlanButtonListener(this, 4))

        selectPlan("monthly")
    }

    /**
     * Example: selectPlan("annual") gives only the annual card the selected drawable. An unknown
     * string is still stored, but all three cards are left normal.
     */
    fun selectPlan(plan: String) {
        selectedPlan = plan
        val normal = R.drawable.bg_plan_card_normal
        val selected = R.drawable.bg_plan_card_selected
        cardPlanMonthly.setBackgroundResource(if (plan == "monthly") selected else normal)
        cardPlanSemiannual.setBackgroundResource(if (plan == "semiannual") selected else normal)
        cardPlanAnnual.setBackgroundResource(if (plan == "annual") selected else normal)
    }

    override fun onStart() {
        super.onStart()
        // With no signed-in user, no subscription listener is attached, and userListener stays
        // null.
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            userListener = FirebaseFirestore.getInstance()
                .collection("users").document(user.uid)
                .addSnapshotListener(SubscriptionSnapshotListener(this, 1))
        }

        // Announcements are watched even without a signed-in user, under the "global" document
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: "global"
        val db = FirebaseFirestore.getInstance()
        val annRef = db.collection("announcements").document(uid)

        // Holds the global announcement listener that AnnouncementListener attaches when this
        // user has no announcement of their own
        val currentAlert = Ref.ObjectRef<ListenerRegistration?>()
        // The registration is kept so onStop can detach it.
        announcementListener = annRef.addSnapshotListener(AnnouncementListener(this, uid, currentAlert, db))
    }

    override fun onStop() {
        // Each listener is removed and nulled here to pair with onStart, so every start attaches
        // new listeners instead of stacking copies.
        super.onStop()
        userListener?.remove()
        userListener = null

        announcementListener?.remove()
        announcementListener = null
    }

    fun setLoading(loading: Boolean) {
        // The pay button is disabled whenever the progress bar shows, so it can't be pressed again
        // mid-request.
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        btnPay.isEnabled = !loading
    }

    fun showStatus(msg: String) {
        // Nothing in this class hides the status text again once it is shown.
        textStatus.text = msg
        textStatus.visibility = View.VISIBLE
    }
}
