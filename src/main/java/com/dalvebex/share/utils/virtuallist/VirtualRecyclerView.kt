/*
 * Adapts a RecyclerView to the VirtualListView interface by giving it a two-column grid layout and
 * forwarding change notifications to the attached adapter. The grid layout manager is installed on
 * the RecyclerView as soon as this object is built. setAdapter must be called first, because each
 * notify call does nothing while no adapter is set.
 */
package com.dalvebex.share.utils.virtuallist

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class VirtualRecyclerView(private val recyclerView: RecyclerView) : VirtualListView {
    private var virtualAdapter: VirtualListAdapter? = null
    private var mLayoutManager: GridLayoutManager =
            GridLayoutManager(recyclerView.context, 2).apply {
                recyclerView.layoutManager = this
            }

    override fun notifyDataSetChanged() {
        virtualAdapter?.notifyDataSetChanged()
    }

    override fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) {
        virtualAdapter?.notifyItemRangeInserted(positionStart, itemCount)
    }

    override fun notifyItemRemoved(position: Int) {
        virtualAdapter?.notifyItemRemoved(position)
    }

    override fun notifyItemChanged(position: Int) {
        virtualAdapter?.notifyItemChanged(position)
    }

    override fun setAdapter(virtualListAdapter: VirtualListAdapter) {
        // Only the first adapter is kept; later calls are ignored, so the adapter cannot be
        // swapped.
        if (virtualAdapter == null) {
            this.virtualAdapter = virtualListAdapter
            recyclerView.adapter = virtualListAdapter
        }
    }

    /**
     * True only when item 0 is fully visible; a partly scrolled first row or an empty list (the
     * position lookup returns -1) gives false.
     */
    override val isOnTop: Boolean
        get() = mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0

    /**
     * Returns null when the item at pos has no bound view, for example when it is scrolled off
     * screen.
     */
    override fun getViewHolder(pos: Int): RecyclerView.ViewHolder? {
        return recyclerView.findViewHolderForAdapterPosition(pos)
    }
}
