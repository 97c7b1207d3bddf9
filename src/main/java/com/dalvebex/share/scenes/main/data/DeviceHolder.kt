/*
 * Shows one device row with its name, avatar, a loading spinner, a determinate transfer bar and a
 * Lottie completion animation, and offers a paste menu on long press. bindDevice fills the text
 * and image, refreshes the bar only if it is already showing, and then applies the state's scale,
 * opacity and indicators. setProgress, showProgress and playTransferCompleteAnimation can also be
 * called alone to update a bound row in place.
 */
package com.dalvebex.share.scenes.main.data

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ClipboardManager
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.dalvebex.share.R
import com.dalvebex.share.scenes.main.DevicesListItemListener

class DeviceHolder(val view: View): RecyclerView.ViewHolder(view) {

    private val rootView: RelativeLayout = view.findViewById(R.id.device_root)
    private val textViewDeviceName: TextView = view.findViewById(R.id.textViewDeviceName)
    private val imageDeviceType: ImageView = view.findViewById(R.id.imageViewDeviceType)
    private val progressBarIndeterminate: ProgressBar = view.findViewById(R.id.indeterminateProgressBar)
    private val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
    private val progressBarLayout: RelativeLayout = view.findViewById(R.id.progressBarLayout)
    private val completeAnimation: LottieAnimationView = view.findViewById(R.id.completeAnimation)
    private var listenerOnClick: (() -> Boolean)? = null

    fun bindDevice(deviceItem: DeviceItem) {
        textViewDeviceName.text = deviceItem.name
        imageDeviceType.setImageResource(deviceItem.avatar.avatar)
        // The bar is refreshed only while an earlier bind left it shown; otherwise it keeps its
        // value, which showProgress(false) last reset to 0.
        if(progressBarLayout.visibility == View.VISIBLE) {
            progressBar.progressDrawable = if(deviceItem.isRemote)
                ContextCompat.getDrawable(view.context, R.drawable.transfer_progress_bar_small_remote)
            else
                ContextCompat.getDrawable(view.context, R.drawable.transfer_progress_bar_small)
            with(progressBar) {
                // Dropping to 0 first makes the final assignment a real change unless the value is
                // 0, so the bar redraws with the new drawable.
                progress = 0; max = 100; progress = deviceItem.progress
            }
        }
        bindState(deviceItem.state)

    }

    /**
     * Selected grows the row to 1.125 times its size and shows the bar only when not loading.
     * NotSelected dims the row to half opacity, and Normal restores full size and opacity. For
     * example, Selected with isLoading true shows the spinner and hides the bar, resetting it to
     * 0.
     */
    private fun bindState(state: DeviceItem.State) {
        when (state) {
            is DeviceItem.State.Normal -> {
                rootView.scaleX = 1f
                rootView.scaleY = 1f
                isLoading(state.isLoading)
                showProgress(false)
                rootView.alpha = 1f
            }
            is DeviceItem.State.Selected -> {
                rootView.scaleX = 1.125f
                rootView.scaleY = 1.125f
                isLoading(state.isLoading)
                rootView.alpha = 1.0f
                showProgress(!state.isLoading)
            }
            is DeviceItem.State.NotSelected -> {
                rootView.scaleX = 1f
                rootView.scaleY = 1f
                isLoading(state.isLoading)
                showProgress(false)
                rootView.alpha = 0.5f
            }
            else -> {}
        }
    }

    fun isLoading(isLoading: Boolean) {
        // INVISIBLE rather than GONE keeps the spinner's space, so the row does not change size.
        if(isLoading) progressBarIndeterminate.visibility = View.VISIBLE
        else progressBarIndeterminate.visibility = View.INVISIBLE
    }

    fun showProgress(isShowing: Boolean) {
        if(isShowing) {
            progressBar.visibility = View.VISIBLE
            progressBarLayout.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.INVISIBLE
            progressBarLayout.visibility = View.INVISIBLE
            // Hiding also zeroes the bar, so it starts from 0 the next time it is shown.
            progressBar.progress = 0
        }
    }

    /**
     * ProgressBar clamps the value to 0..100, so setProgress(150) shows 100.
     */
    fun setProgress(progress: Int) {
        with(progressBar) {
            this.progress = 0; max = 100; this.progress = progress
        }
    }

    fun getProgress(): Int {
        return progressBar.progress
    }

    fun playTransferCompleteAnimation(animation: String, onFinish: (() -> Unit)?) {
        // Hides the spinner and the bar, zeroing the bar, so only the completion animation shows.
        isLoading(false)
        showProgress(false)
        completeAnimation.visibility = View.VISIBLE
        completeAnimation.clearAnimation()
        completeAnimation.setAnimation(animation)
        // A recycled holder keeps the listener of its last animation, so only this one's stays.
        completeAnimation.removeAllAnimatorListeners()
        completeAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                completeAnimation.visibility = View.INVISIBLE
                // onFinish may be null; it runs only after the animation view is hidden again.
                onFinish?.invoke()
            }
        })
        completeAnimation.playAnimation()

    }

    fun setOnClickListener(onClick: () -> Boolean) {
        // The Boolean from onClick is discarded; each call replaces the row's previous click
        // listener.
        rootView.setOnClickListener { onClick() }
    }

    fun setOnLongPress(devicesListItemListener: DevicesListItemListener?, deviceItem: DeviceItem, position: Int, clipboardManager: ClipboardManager) {
        rootView.setOnLongClickListener {
            // The menu opens only when the clipboard holds a primary clip and the device is in the
            // Normal state; otherwise returning false leaves the long press unconsumed.
            if(clipboardManager.hasPrimaryClip() && deviceItem.state is DeviceItem.State.Normal) {
                val wrapper: Context = ContextThemeWrapper(view.context, R.style.popup_menu)
                val popup = PopupMenu(wrapper, view)
                popup.inflate(R.menu.device_options)

                popup.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.paste -> {
                            devicesListItemListener?.onDeviceShareHold(deviceItem, position)
                            true
                        }
                        else -> false

                    }
                }

                popup.show()
                true
            } else {
                false
            }
        }
    }
}
