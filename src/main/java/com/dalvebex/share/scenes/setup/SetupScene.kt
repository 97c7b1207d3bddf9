/*
 * Builds and swaps the setup screen's content inside the parent of the given view, keeping one
 * holder for the current step. attachView clears the parent, inflates the layout for NickName or
 * GrantAccess, wraps it in the matching holder and then hands it the observer. The other methods
 * forward to whichever holder is current, and casts make calls meant for the other step do
 * nothing. Messages are shown as long toasts, and a single progress dialog reference is kept for
 * later dismissal.
 */
package com.dalvebex.share.scenes.setup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.dalvebex.share.R
import com.dalvebex.share.scenes.setup.holders.BaseSetupHolder
import com.dalvebex.share.scenes.setup.holders.GrantAccessHolder
import com.dalvebex.share.scenes.setup.holders.NickNameHolder
import com.dalvebex.share.scenes.setup.holders.SetupLayoutState
import com.dalvebex.share.utils.KeyboardManager
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.getLocalizedUIMessage
import com.dalvebex.share.utils.ui.MessageAndProgressDialogIndeterminate
import com.dalvebex.share.utils.ui.ProfileAvatar

interface SetupScene {
    fun enableNextButton(enabled: Boolean)
    fun setAvatar(avatar: ProfileAvatar)
    fun attachView(model: SetupSceneModel, uiObserver: SetupUIObserver, keyboardManager: KeyboardManager)
    fun setLocationChecked(isChecked: Boolean)
    fun setFilesChecked(isChecked: Boolean)
    fun showMessageAndProgressDialog(message: UIMessage)
    fun dismissMessageAndProgressDialog()
    fun showMessage(message: UIMessage)
    var uiObserver: SetupUIObserver?

    class Default(private val view: View): SetupScene {
        private val context: Context = view.context
        // The view must already have a ViewGroup parent when this is constructed, or this cast
        // throws.
        private val viewGroup = view.parent as ViewGroup
        private var holder: BaseSetupHolder? = null
        private var messageAndProgressDialog: MessageAndProgressDialogIndeterminate? = null

        override var uiObserver: SetupUIObserver? = null
            set(value) {
                holder?.uiObserver = value
                field = value
            }

        override fun attachView(model: SetupSceneModel, uiObserver: SetupUIObserver, keyboardManager: KeyboardManager) {
            // Clearing first also detaches the old holder's observer, so the removed view can no
            // longer reach the controller.
            removeAllViews()

            holder = when(model.layoutState) {
                is SetupLayoutState.NickName -> {
                    // With a non-null root, View.inflate attaches the layout to viewGroup and
                    // returns viewGroup, which the holder wraps.
                    NickNameHolder(View.inflate(view.context, R.layout.holder_configure_profile, viewGroup), model, keyboardManager)
                }
                is SetupLayoutState.GrantAccess -> {
                    GrantAccessHolder(
                        View.inflate(view.context, R.layout.holder_configure_access, viewGroup),
                        model.locationEnabled,
                        model.filesEnabled
                    )
                }
            }

            // Assigning through the setter hands the observer to the holder just built.
            this.uiObserver = uiObserver
        }

        private fun removeAllViews() {
            viewGroup.removeAllViews()
            holder?.uiObserver = null
        }

        override fun enableNextButton(enabled: Boolean) {
            holder?.enableNextButton(enabled)
        }

        override fun setAvatar(avatar: ProfileAvatar) {
            (holder as? NickNameHolder)?.setAvatar(avatar)
        }


        override fun setLocationChecked(isChecked: Boolean) {
            (holder as? GrantAccessHolder)?.setLocationChecked(isChecked)
        }

        override fun setFilesChecked(isChecked: Boolean) {
            (holder as? GrantAccessHolder)?.setFilesChecked(isChecked)
        }

        override fun showMessageAndProgressDialog(message: UIMessage) {
            messageAndProgressDialog = MessageAndProgressDialogIndeterminate(context, message)
            messageAndProgressDialog!!.showDialog()
        }

        override fun dismissMessageAndProgressDialog() {
            messageAndProgressDialog?.dismiss()
            // Cleared after dismissal, so a repeated call does nothing.
            messageAndProgressDialog = null
        }

        override fun showMessage(message: UIMessage) {
            Toast.makeText(context, getLocalizedUIMessage(context, message), Toast.LENGTH_LONG).show()
        }
    }
}
