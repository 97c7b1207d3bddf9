package com.dalvebex.share.utils.virtuallist

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a [VirtualList]: one row for each item.
 */
abstract class VirtualListAdapter(private val list: VirtualList<*>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun onCreateActualViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder

    abstract fun getActualItemId(position: Int): String

    abstract fun getActualItemViewType(position: Int): Int

    abstract fun onApproachingEnd()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        onCreateActualViewHolder(parent, viewType)

    override fun getItemCount(): Int = list.getSize()

    override fun getItemViewType(position: Int): Int = getActualItemViewType(position)
}
