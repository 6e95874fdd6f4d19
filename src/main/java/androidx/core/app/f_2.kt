/*
 * Lets one object serve as a Play services task listener or as a Leanback click listener,
 * depending on where it is registered. Task callbacks cast target to a one-argument function and
 * call it with the result, or with an ErrorState built from the exception. Clicks cast target to
 * the grid fragment and item to a Channel. The casts happen on each call, so a target of the wrong
 * type fails with ClassCastException only when that callback fires.
 */
package androidx.core.app

import android.content.Intent
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.session.Channel
import app.session.ChannelGridFragment
import app.session.ErrorState
import com.example.allieplus.PlayerActivity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

/**
 * Adapts [target] to a task or grid listener; [kind] says which: 18, 19, 21, 23 and 25 hand a
 * task's result to target, 20 hands a task's failure to it as an ErrorState, and 26 opens the
 * clicked channel of the TV grid fragment target in PlayerActivity.
 */
@Suppress("UNCHECKED_CAST")
class f_2(@JvmField val target: Any, @JvmField val kind: Int) : OnSuccessListener<Any?>, OnFailureListener, OnItemViewClickedListener {
    override fun onSuccess(result: Any?) {
        (target as (Any?) -> Any?).invoke(result)
    }

    override fun onFailure(e: Exception) {
        (target as (Any?) -> Any?).invoke(ErrorState(e.localizedMessage ?: "Error desconocido."))
    }

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val fragment = target as ChannelGridFragment
        val channel = item as Channel
        // requireContext throws when the fragment is detached, so a late click fails before
        // anything is started.
        val intent = Intent(fragment.requireContext(), PlayerActivity::class.java)
        intent.putExtra("extra_stream_url", channel.streamUrl)
        intent.putExtra("extra_channel_name", channel.name)
        fragment.startActivity(intent)
    }
}
