/*
 * Binds the nickname setup view, where the avatar refresh button, the nickname field, the help
 * image and the next button each forward user actions to uiObserver. When the model is an update,
 * the constructor fills the field and avatar from it and relabels the button as save; otherwise
 * the layout's own defaults stay. setAvatar lets a caller show a newly chosen avatar, and
 * enableNextButton gates the button.
 */
package com.dalvebex.share.scenes.setup.holders

import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dalvebex.share.R
import com.dalvebex.share.scenes.setup.SetupSceneModel
import com.dalvebex.share.utils.KeyboardManager
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.getLocalizedUIMessage
import com.dalvebex.share.utils.ui.ProfileAvatar
import de.hdodenhof.circleimageview.CircleImageView

class NickNameHolder(val view: View,
                     val model: SetupSceneModel,
                     val keyboardManager: KeyboardManager) : BaseSetupHolder() {

  private val avatarImage: CircleImageView by lazy { view.findViewById(R.id.profile_picture) }
  private val refreshButton: FloatingActionButton by lazy { view.findViewById(R.id.btn_refresh) }
  private val nextButton: TextView by lazy { view.findViewById(R.id.btn_next) }
  private val nickNameText: EditText by lazy { view.findViewById(R.id.nick_text_edit) }
  private val helpImage: CircleImageView by lazy { view.findViewById(R.id.help) }

  init {
    // Prefilling runs before setListeners, so writing the nickname here does not fire the text
    // watcher or call onNickNameTextChanged.
    if (model.isUpdate) {
      nickNameText.text = SpannableStringBuilder(model.nickname)
      avatarImage.setImageResource(model.avatar.avatar)
      nextButton.text = view.context.getLocalizedUIMessage(
          UIMessage(R.string.btn_save))
    }
    setListeners()
  }

  private fun setListeners() {
    nextButton.setOnClickListener {
      uiObserver?.onNextButtonPressed()
    }
    refreshButton.setOnClickListener {
      uiObserver?.onRefreshAvatarPressed()
    }
    helpImage.setOnClickListener {
      uiObserver?.onHelpPressed()
    }
    nickNameText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Sends the whole field text on each edit, so the observer also sees the empty string when
        // the field is cleared.
        uiObserver?.onNickNameTextChanged(s.toString())
      }

      override fun afterTextChanged(s: Editable?) {
      }
    })
    // Only the send action is handled, by hiding the keyboard and consuming the event; any other
    // action returns false so default handling goes on.
    nickNameText.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_SEND) {
        keyboardManager.hideKeyboard()
        true
      } else {
        false
      }
    }
  }

  fun setAvatar(avatar: ProfileAvatar) {
    avatarImage.setImageResource(avatar.avatar)
  }

  override fun enableNextButton(enabled: Boolean) {
    nextButton.isEnabled = enabled
  }

}
