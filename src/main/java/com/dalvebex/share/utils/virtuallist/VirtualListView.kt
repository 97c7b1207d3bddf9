package com.dalvebex.share.utils.virtuallist

import androidx.recyclerview.widget.RecyclerView

/**
 * Lets callers signal data changes and read scroll state without handling RecyclerView directly.
 * Positions are adapter positions. getViewHolder may return null.
 */
interface VirtualListView {
    /**
     * 通知全局刷新
     */
    fun notifyDataSetChanged()

    /**
     * 通知范围插入
     *
     * @param positionStart 开始下标
     * @param itemCount     插入数量
     */
    fun notifyItemRangeInserted(positionStart: Int, itemCount: Int)

    /**
     * 通知对应下标移除
     *
     * @param position 下标
     */
    fun notifyItemRemoved(position: Int)

    /**
     * 通知对应下标刷新
     *
     * @param position 下标
     */
    fun notifyItemChanged(position: Int)

    /**
     * 设置适配器
     *
     * @param virtualListAdapter 虚拟列表适配器
     */
    fun setAdapter(virtualListAdapter: VirtualListAdapter)

    /**
     * 是否在顶部
     */
    val isOnTop: Boolean

    /**
     * 获取对应下标的RecyclerView.ViewHolder
     */
    fun getViewHolder(pos: Int): RecyclerView.ViewHolder?
}
