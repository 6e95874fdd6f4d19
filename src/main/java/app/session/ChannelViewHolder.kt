/*
 * Leanback view holder that looks up the channel item's logo image and name text views once, on
 * creation.
 */
package app.session

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter

import com.example.allieplus.R

class ChannelViewHolder(view: View) : Presenter.ViewHolder(view) {
    val logoView: ImageView = view.findViewById(R.id.channel_logo)
    val nameView: TextView = view.findViewById(R.id.channel_name)
}
