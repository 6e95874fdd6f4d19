/*
 * Leanback presenter that inflates the TV channel item layout into a ChannelViewHolder, writes
 * each Channel's name and loads its logo with Coil. On bind a resource logo is chosen first: the
 * channel's own logoResId, or one looked up by name when that is 0. A non-blank logoUrl is then
 * loaded from the network with that resource as the error image; otherwise the resource itself is
 * loaded. Unbinding clears the image.
 */
package app.session

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.leanback.widget.Presenter

import coil.Coil
import coil.request.ImageRequest

import com.example.allieplus.R

import logos.ChannelLogos

class ChannelPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_tv, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Both casts throw ClassCastException if the adapter passes anything but a Channel, or a
        // holder not made by onCreateViewHolder.
        val channel = item as Channel
        val holder = viewHolder as ChannelViewHolder
        val nameView = holder.nameView
        val logoView = holder.logoView
        nameView.text = channel.name
        val logoRes = if (channel.logoResId != 0) channel.logoResId else ChannelLogos.logoResForName(channel.name)
        if (!channel.logoUrl.isNullOrBlank()) {
            Coil.imageLoader(logoView.context).enqueue(
                ImageRequest.Builder(logoView.context)
                    .data(channel.logoUrl)
                    .target(logoView)
                    .crossfade(true)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(logoRes)
                    .build()
            )
        } else {
            Coil.imageLoader(logoView.context).enqueue(
                ImageRequest.Builder(logoView.context)
                    .data(logoRes)
                    .target(logoView)
                    .crossfade(true)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .build()
            )
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Clearing the drawable keeps a recycled view from showing the previous channel's logo
        // while the next load runs.
        val holder = viewHolder as ChannelViewHolder
        holder.logoView.setImageDrawable(null)
    }
}
