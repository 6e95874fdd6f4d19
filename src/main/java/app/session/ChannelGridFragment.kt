/*
 * Shows the cached channels in a four-column leanback grid. The presenter and adapter are set in
 * onCreate before the view exists. onViewCreated then adjusts the grid's padding once the leanback
 * layout has been inflated.
 */
package app.session

import android.os.Bundle
import android.view.View
import androidx.leanback.R
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.leanback.widget.VerticalGridView

class ChannelGridFragment : VerticalGridSupportFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. Mantenemos los 4 titanes en fila
        val gridPresenter = VerticalGridPresenter()
        gridPresenter.numberOfColumns = 4
        setGridPresenter(gridPresenter)
        
        val adapter = ArrayObjectAdapter(ChannelPresenter())
        
        // Usamos contexto seguro
        val ctx = requireContext()
        // An empty or unreadable cache yields an empty list, so the grid simply shows no items.
        val channels = ChannelUtils.loadCachedChannels(ctx)
        
        for (channel in channels) {
            adapter.add(channel)
        }
        
        setAdapter(adapter)

        setOnItemViewClickedListener(androidx.core.app.f_2(this, 26))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe call skips the padding change if the leanback layout has no view with this id.
        view.findViewById<VerticalGridView>(R.id.browse_grid)?.let { grid ->
            // Damos un pequeño padding superior a la grilla.
            grid.setPadding(grid.paddingLeft, 12, grid.paddingRight, grid.paddingBottom)
        }
    }
}
