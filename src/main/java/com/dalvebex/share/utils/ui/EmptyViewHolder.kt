package com.dalvebex.share.utils.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A view holder for an empty view.
 */
class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
