/*
 * Holds the views of one device row, found by id once when the holder is created so that binding
 * code can reuse them.
 */
package app.session

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.allieplus.R

internal class DeviceViewHolder(val adapter: ChannelListAdapter, itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each lookup runs in the constructor; a row layout missing one of these ids fails here,
         * because the result is assigned to a non-null type.
         */
        val deviceName: TextView = itemView.findViewById(R.id.text_device_name)
        val deviceId: TextView = itemView.findViewById(R.id.text_device_id)
        val lastLogin: TextView = itemView.findViewById(R.id.text_last_login)
        val currentBadge: TextView = itemView.findViewById(R.id.badge_current_device)
        val divider: View = itemView.findViewById(R.id.divider_line)
    }
