/*
 * Animates a ProgressBar linearly from one value to another and mirrors each frame as percent text
 * on an optional label.
 */
package com.dalvebex.share.utils.ui

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar
import android.widget.TextView

class ProgressBarAnimation(
        private val progressBar: ProgressBar,
        private val from: Int,
        private val to: Int,
        private val progressBarNumber: TextView?,
        private val onFinish: (() -> Unit)?,
) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        super.applyTransformation(interpolatedTime, t)
        // Example: with from 20, to 80 and interpolatedTime 0.5, value is 50. toInt truncates, so
        // 20.7 shows as 20.
        val value = from + (to - from) * interpolatedTime
        progressBar.progress = value.toInt()
        progressBarNumber?.text = "${value.toInt()}%"
        // onFinish runs on the last frame, whichever way the bar moves.
        if (interpolatedTime >= 1f) {
            onFinish?.invoke()
        }
    }
}
