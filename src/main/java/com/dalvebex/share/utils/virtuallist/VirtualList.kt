package com.dalvebex.share.utils.virtuallist

/**
 * A list read by position, as a [VirtualListAdapter] shows it.
 */
interface VirtualList<T> {
    val hasReachedEnd: Boolean

    fun get(index: Int): T

    fun getSize(): Int
}
