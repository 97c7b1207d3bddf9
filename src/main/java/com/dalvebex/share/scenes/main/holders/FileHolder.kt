/*
 * Binds a file-transfer view to a MainLayoutState.File. The init block fills in the name, type
 * icon, size text, progress drawable and remote hint once. Callers then push progress through
 * setProgress, time-left text through setTime and name changes through updateState.
 * confettiAnimation switches the view to its finished look. Cancel clicks go to whatever
 * uiObserver is set at click time.
 */
package com.dalvebex.share.scenes.main.holders

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.dalvebex.share.R
import com.dalvebex.share.db.FileTypes
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.Utility
import com.dalvebex.share.utils.file.FileUtils
import com.dalvebex.share.utils.getLocalizedUIMessage

class FileHolder(val view: View, val fileLayoutState: MainLayoutState.File) :
  BaseMainHolder() {

  /**
   * Each view lookup is lazy, so findViewById runs on first access; init touches most of them, but
   * titleLabel, progressBarBG and the confetti view are first looked up in confettiAnimation.
   */
  private val titleLabel: TextView by lazy {
    view.findViewById(R.id.title)
  }

  private val recommendationText: TextView by lazy {
    view.findViewById(R.id.recommendation)
  }

  private val fileNameLabel: TextView by lazy {
    view.findViewById(R.id.file_name)
  }

  private val fileDataLabel: TextView by lazy {
    view.findViewById(R.id.file_size_and_time)
  }

  private val progressBar: ProgressBar by lazy {
    view.findViewById(R.id.progress_bar)
  }

  private val progressBarBG: ProgressBar by lazy {
    view.findViewById(R.id.progress_bar_background)
  }

  private val confettiAnimationView: LottieAnimationView by lazy {
    view.findViewById(R.id.confetti_animation)
  }

  private val fileType: ImageView by lazy {
    view.findViewById(R.id.doc_type)
  }

  private val cancelButton: TextView by lazy {
    view.findViewById(R.id.btn_cancel)
  }

  init {
    view.apply {
      val context = this.context
      // With exactly one file, its name and type icon come from its path; any other count,
      // including zero, takes the count message and the multiple-files icon, so first() is only
      // reached when a file exists.
      if (fileLayoutState.files.count() == 1) {
        fileNameLabel.text = FileUtils.getName(fileLayoutState.files.first().filepath)
        fileType.setImageResource(FileUtils.getAttachmentTypeFromPath(fileLayoutState.files.first().filepath).drawableImage)
      } else {
        fileNameLabel.text =
          context.getLocalizedUIMessage(
            UIMessage(
              R.string.receiving_files_count,
              1,
              fileLayoutState.files.count()
            )
          )
        fileType.setImageResource(FileTypes.MULTIPLE.drawableImage)
      }

      // File sizes are summed before formatting, e.g. sizes 1000 and 2000 give 3000, which
      // humanReadableByteCount formats with the true flag.
      fileDataLabel.text = context.getLocalizedUIMessage(
        UIMessage(
          R.string.file_data,
          Utility.humanReadableByteCount(
            fileLayoutState.files.map { it.size }.sum(),
            true
          ),
          10
        )
      )

      // The observer is read when the click happens, so one assigned after construction still
      // receives it; while it is null, clicks do nothing.
      cancelButton.setOnClickListener {
        uiObserver?.onBackButtonPressed()
      }

      // Remote transfers get their own progress drawable; local ones use the standard transfer
      // drawable.
      progressBar.progressDrawable = if (fileLayoutState.isRemote) {
        ContextCompat.getDrawable(view.context, R.drawable.transfer_progress_bar_remote)
      } else {
        ContextCompat.getDrawable(view.context, R.drawable.transfer_progress_bar)
      }

      // Only remote transfers reveal the recommendation; nothing here hides it for local ones, so
      // its layout visibility stands.
      if (fileLayoutState.isRemote) {
        recommendationText.visibility = View.VISIBLE
      }
    }
  }

  /**
   * Relabels the title and button as done, hides both progress bars, then plays the confetti;
   * onFinish runs from the animator's end callback, and a null onFinish just lets the animation
   * play.
   */
  fun confettiAnimation(onFinish: (() -> Unit)?) {
    view.apply {
      val context = this.context
      titleLabel.text = context.getLocalizedUIMessage(
        UIMessage(
          R.string.file_transfer_done
        )
      )

      cancelButton.text = context.getLocalizedUIMessage(
        UIMessage(
          R.string.btn_done
        )
      )

      progressBar.visibility = View.INVISIBLE
      progressBarBG.visibility = View.INVISIBLE

      confettiAnimationView.addAnimatorListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
          onFinish?.invoke()
        }
      })

      confettiAnimationView.playAnimation()
    }
  }

  /**
   * Writes straight to the bar, so the value is measured against the bar's own max.
   */
  fun setProgress(progress: Int) {
    progressBar.progress = progress
  }

  /**
   * Rebuilds the whole file_data text, recomputing the total size on each call, with timeLeft in
   * the second slot.
   */
  fun setTime(timeLeft: String) {
    view.apply {
      val context = this.context
      fileDataLabel.text = context.getLocalizedUIMessage(
        UIMessage(
          R.string.file_data,
          Utility.humanReadableByteCount(
            fileLayoutState.files.map { it.size }.sum(),
            true
          ),
          timeLeft
        )
      )
    }
  }

  /**
   * Only FileStatusUpdate changes the view and all other states are ignored; a single file keeps
   * its path-based name, while several files show the state's message.
   */
  override fun updateState(state: SharingState) {
    when (state) {
      is SharingState.FileStatusUpdate -> {
        view.apply {
          if (fileLayoutState.files.count() == 1) {
            fileNameLabel.text = FileUtils.getName(fileLayoutState.files.first().filepath)
          } else {
            val context = this.context
            fileNameLabel.text = context.getLocalizedUIMessage(state.message)
          }
        }
      }
      else -> {}
    }
  }
}
