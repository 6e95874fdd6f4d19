/*
 * Inflates a vertical RecyclerView list of the channels cached on the device. It uses
 * ChannelListAdapter in its channel mode, with a ResultHandler tied to this fragment.
 */
package app.session

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.allieplus.R

class ChannelListFragment : Fragment() {
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_channel_list_mobile, container, false)
        val recycler = root.findViewById<RecyclerView>(R.id.recycler_channels)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        
        // The cache is read synchronously while the view is being created; an empty or unreadable
        // cache yields an empty list.
        val channelList = ChannelUtils.loadCachedChannels(requireContext())
        recycler.adapter = ChannelListAdapter(channelList, ResultHandler(this, 1))
        
        return root
    }
}
