/*
 * A RecyclerView view holder for a progress row that sets its progress bar to indeterminate when
 * the bar is present.
 */
package com.dalvebex.share.utils.ui

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

@Suppress("UNUSED")
class ProgressViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    private var progressBar: ProgressBar? = null

    init {
        // The mutable property is copied into a local so Kotlin can smart-cast it to non-null.
        val progressBar = this.progressBar
        if (progressBar != null) {
            progressBar.isIndeterminate = true
        }
    }
}
