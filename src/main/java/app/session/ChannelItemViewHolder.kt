/*
 * Holds the logo image and name text views of one RecyclerView channel row, looked up once by id
 * when the holder is built.
 */
package app.session

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.allieplus.R

class ChannelItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val logoView: ImageView = itemView.findViewById(R.id.channel_logo)
    val nameView: TextView = itemView.findViewById(R.id.channel_name)
}
