/*
 * One RecyclerView adapter that works in two modes, chosen by which constructor is used. Mode 0
 * lists Channel items and loads each logo through Coil. Mode 1 lists DeviceItem entries with a
 * formatted last-access time, a current-device badge and dividers. The extra field holds the
 * mode's helper, and the view holder and binding code cast it, the list and the holder based on
 * mode, so mixing item types across modes fails at runtime.
 */
package app.session

import logos.ChannelLogos
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.example.allieplus.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("UNCHECKED_CAST")
class ChannelListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    val mode: Int
    val list: List<Any>
    /**
     * In mode 0 this holds the click handler; in mode 1 it holds the SimpleDateFormat that device
     * rows read through their holder.
     */
    val extra: Any

    constructor(channelList: List<Any>, itemClickListener: ResultHandler) {
        this.mode = 0
        this.list = channelList
        this.extra = itemClickListener
    }

    constructor(deviceList: ArrayList<Any>) {
        this.mode = 1
        this.list = deviceList
        // Pattern with a 12-hour clock and an AM/PM marker, following the device's default locale.
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault())
        this.extra = dateFormatter
    }

    override fun getItemCount(): Int = when (mode) {
        0 -> list.size
        else -> (list as ArrayList<*>).size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            0 -> {
                val channel = (list as List<Any>)[position] as Channel
                val chHolder = holder as ChannelItemViewHolder

                val logoView = chHolder.logoView
                chHolder.nameView.setText(channel.name)

                // A nonzero logoResId wins; otherwise the fallback resource is looked up by
                // channel name.
                val drawableRes = if (channel.logoResId != 0) channel.logoResId else ChannelLogos.logoResForName(channel.name)
                val logoUrl = channel.logoUrl

                // A non-blank URL is loaded remotely, and the local resource is shown only if that
                // load fails. Without a URL the resource is loaded directly, with the default logo
                // as its error image.
                if (logoUrl != null && logoUrl.isNotBlank()) {
                    val url = channel.logoUrl
                    val loader = Coil.imageLoader(logoView.context)
                    val request = ImageRequest.Builder(logoView.context)
                        .data(url)
                        .target(logoView)
                        .crossfade(true)
                        .placeholder(R.drawable.channeldefault)
                        .error(drawableRes)
                        .transformations(RoundedCornersTransformation(16f))
                        .build()
                    loader.enqueue(request)
                } else {
                    val resId = drawableRes
                    val loader = Coil.imageLoader(logoView.context)
                    val request = ImageRequest.Builder(logoView.context)
                        .data(resId)
                        .target(logoView)
                        .crossfade(true)
                        .placeholder(R.drawable.channeldefault)
                        .error(R.drawable.channeldefault)
                        .transformations(RoundedCornersTransformation(16f))
                        .build()
                    loader.enqueue(request)
                }

                val itemView = chHolder.itemView
                val clickListener = DialogClickListener(this, channel, 1)
                itemView.setOnClickListener(clickListener)
            }
            else -> {
                val deviceItemList = list as ArrayList<Any>
                val deviceItem = deviceItemList[position] as DeviceItem
                val dvHolder = holder as DeviceViewHolder
                // For example, in a list of 3 devices only position 2 counts as last, and its
                // divider is hidden.
                val isLastItem = position == deviceItemList.size - 1

                val currentDeviceBadge = dvHolder.currentBadge
                val lastAccessText = dvHolder.lastLogin
                dvHolder.deviceName.setText(deviceItem.name)
                dvHolder.deviceId.setText("ID: " + deviceItem.id)

                // A timestamp of zero or below is treated as never having logged in, so the
                // last-access line is hidden.
                if (deviceItem.lastLoginTimestamp > 0) {
                    // The format is read from the holder's adapter, which is this adapter, since
                    // DeviceViewHolder is created with it.
                    val dateFormat = dvHolder.adapter.extra as SimpleDateFormat
                    val date = Date(deviceItem.lastLoginTimestamp)
                    val formattedDate = dateFormat.format(date)
                    lastAccessText.text = "Último acceso: $formattedDate"
                    lastAccessText.visibility = View.VISIBLE
                } else {
                    lastAccessText.visibility = View.GONE
                }

                val isCurrent = deviceItem.isCurrentDevice
                val visibility = if (isCurrent) View.VISIBLE else View.GONE
                currentDeviceBadge.visibility = visibility

                val divider = dvHolder.divider
                val dividerVisibility = if (isLastItem) View.GONE else View.VISIBLE
                divider.visibility = dividerVisibility
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is ignored; the mode alone decides which layout and holder are used, matching
        // the casts in onBindViewHolder.
        return when (mode) {
            0 -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.item_channel_mobile, parent, false)
                ChannelItemViewHolder(view)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.item_device_ios, parent, false)
                DeviceViewHolder(this, view)
            }
        }
    }
}
