package com.dalvebex.share.scenes.main

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.github.kittinunf.result.Result
import com.dalvebex.share.R
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.main.holders.BaseMainHolder
import com.dalvebex.share.scenes.main.holders.FileHolder
import com.dalvebex.share.scenes.main.holders.MainLayoutState
import com.dalvebex.share.scenes.main.holders.StartHolder
import com.dalvebex.share.scenes.main.ui.FileErrorDialog
import com.dalvebex.share.scenes.main.ui.FileRequestDialog
import com.dalvebex.share.scenes.main.ui.RetryErrorDialog
import com.dalvebex.share.scenes.main.ui.WhatsNewDialog
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.getLocalizedUIMessage
import com.dalvebex.share.utils.ui.MessageAndProgressDialog
import com.dalvebex.share.utils.ui.SnackBarHelper
import com.dalvebex.share.utils.virtuallist.VirtualListView

/**
 * Scene handling the layout of the main screen.
 */
interface MainScene {
    var mainUIObserver: MainUIObserver?
    val deviceListView: VirtualListView

    /**
     * activeAccount, clipboardManager and devicesListItemListener reach only the start layout. The
     * file layout ignores them.
     */
    fun attachView(
        model: MainSceneModel,
        mainUIObserver: MainUIObserver,
        activeAccount: ActiveAccount,
        clipboardManager: ClipboardManager,
        devicesListItemListener: DevicesListItemListener? = null
    )

    fun showPreparingFileDialog(maxFiles: Int)

    fun setProgressRemoteFileDialog(currentFile: Int, progress: Int)

    fun dismissPreparingFileDialog()

    fun updateState(state: SharingState)

    fun setProgress(progress: Int, onFinish: (() -> Unit)?)

    /**
     * position is the adapter position in the device list. The Default scene ignores calls when
     * the start layout is not attached.
     */
    fun setProgressForDevice(position: Int, progress: Int, onFinish: (() -> Unit)?)

    /**
     * Default returns -1 when the start layout is not attached.
     */
    fun getCurrentProgressForDevice(position: Int): Int

    fun isLoadingForDevice(position: Int, isLoading: Boolean)

    fun playTransferCompleteAnimationForDevice(position: Int, animation: String, onFinish: () -> Unit)

    fun playConfettiAnimation(onFinish: () -> Unit)

    fun setTimeLeft(timeLeft: String)

    fun showFileRequestDialog(fileRequest: CMDList.FileRequest, clientIp: String)

    fun showFileSizeErrorDialog(message: UIMessage)

    fun showRetryErrorDialog(isConnection: Boolean, id: String)

    fun showWhatsNewDialog()

    fun showLootIcon(url: String)

    fun showRefresh(isRefreshing: Boolean)

    fun showLobbyMessage(show: Boolean)

    fun showMessage(message: UIMessage)

    fun showSnackMessage(message: UIMessage)

    /**
     * Default implementation of [MainScene].
     *
     * @param view Instance of [View] whose context and parent are used by the scene.
     */
    class Default(private val view: View) : MainScene {

        /**
         * Property representing an optional listener for calls from the ui.
         */
        override var mainUIObserver: MainUIObserver? = null
            set(value) {
                // Forwarded to the current holder before being stored. Before attachView there is
                // no holder, so the value is only kept here.
                holder?.uiObserver = value
                field = value
            }

        // Taken once from the view and shared by every dialog created below.
        private val context: Context =  view.context

        /**
         * Holder of the current layout, created according to the layout state.
         *
         * @see [attachView]
         */
        private var holder: BaseMainHolder? = null
        // Starts as an unshown instance so isShowing, setProgress and dismiss have a target before
        // the first show.
        private var preparingFileDialog = MessageAndProgressDialog(context, UIMessage(R.string.preparing_file))

        // These dialogs are created with the scene and reused for every show.
        private val fileRequestDialog = FileRequestDialog(context)

        private val fileSizeErrorDialog = FileErrorDialog(context)

        private val retryErrorDialog = RetryErrorDialog(context)

        private val whatsNewDialog = WhatsNewDialog(context)

        /**
         * Parent of [view], used as root for the inflated layouts.
         */
        private val viewGroup: ViewGroup = view.parent as ViewGroup

        /**
         * Property for returning the device list view instance of the current active StartHolder.
         *
         * @return [VirtualListView] instance of the active view.
         */
        override val deviceListView: VirtualListView
            get() = (holder as StartHolder).deviceListView


        /**
         * Bind a view to the defined model.
         * Remove all views, then create the holder for the model's layout state.
         * @param model Instance of MainSceneModel.
         */
        override fun attachView(
            model: MainSceneModel,
            mainUIObserver: MainUIObserver,
            activeAccount: ActiveAccount,
            clipboardManager: ClipboardManager,
            devicesListItemListener: DevicesListItemListener?
        ) {
            // Clears the old layout and its observer before the holder is replaced, so the
            // previous holder stops forwarding UI calls.
            removeAllViews()
            // MainLayoutState has only the Start and File layouts, each with its holder.
            holder = when (val layoutState = model.layoutState) {
                is MainLayoutState.Start -> {
                    // With viewGroup as root, View.inflate attaches the layout and returns
                    // viewGroup itself. The holder therefore receives the parent, not the layout's
                    // root view.
                    val inflatedView = View.inflate(
                        view.context,
                        R.layout.holder_main_start,
                        viewGroup
                    )
                    StartHolder(
                        inflatedView,
                        model,
                        activeAccount.avatar,
                        devicesListItemListener,
                        clipboardManager
                    )
                }
                is MainLayoutState.File -> {
                    val inflatedView = View.inflate(
                        view.context,
                        R.layout.holder_main_file,
                        viewGroup
                    )
                    FileHolder(inflatedView, layoutState)
                }
            }
            // Assigned after the new holder exists so the setter hands the observer to it.
            // removeAllViews already cleared it from the old holder.
            this.mainUIObserver = mainUIObserver
        }


        /**
         * Remove all Views from the viewGroup.
         */
        private fun removeAllViews() {
            viewGroup.removeAllViews()
            holder?.uiObserver = null
        }

        /**
         * Show dialog that preparing file is in progress.
         */
        override fun showPreparingFileDialog(maxFiles: Int) {
            // A fresh dialog is built per showing, but only when none is visible. Repeated calls
            // during one preparation keep the current dialog and its progress.
            if (preparingFileDialog.isShowing().not()) {
                preparingFileDialog = MessageAndProgressDialog(context, UIMessage(R.string.preparing_file))
                preparingFileDialog.showDialog(maxFiles)
            }
        }

        /**
         * Set remote progress on preparing file dialog.
         */
        override fun setProgressRemoteFileDialog(currentFile: Int, progress: Int) {
            // Targets whichever dialog showPreparingFileDialog created last, or the initial one.
            preparingFileDialog.setProgress(currentFile, progress)
        }

        /**
         * Dismiss dialog from preparing file.
         */
        override fun dismissPreparingFileDialog() {
            // Safe to call repeatedly; it does nothing when no dialog is visible.
            if (preparingFileDialog.isShowing()) preparingFileDialog.dismiss()
        }

        /**
         * Pass the new state to the active holder.
         */
        override fun updateState(state: SharingState) {
            // Does nothing before attachView creates a holder.
            holder?.updateState(state)
        }

        /**
         * Set transfer progress on active file holder.
         */
        override fun setProgress(progress: Int, onFinish: (() -> Unit)?) {
            (holder as? FileHolder)?.setProgress(progress)
        }

        /**
         * Set time left on active file holder.
         */
        override fun setTimeLeft(timeLeft: String) {
            (holder as? FileHolder)?.setTime(timeLeft)
        }

        /**
         * Toggle progress bar on device list item.
         */
        override fun isLoadingForDevice(position: Int, isLoading: Boolean) {
            (holder as? StartHolder)?.isLoading(position, isLoading)
        }

        /**
         * Set transfer progress on device list item.
         */
        override fun setProgressForDevice(position: Int, progress: Int, onFinish: (() -> Unit)?) {
            (holder as? StartHolder)?.setProgressForDevice(position, progress)
        }

        /**
         * If a view exist on the holder and its a [StartHolder] present the current progress of
         * send progress of file, otherwise return -1.
         */
        override fun getCurrentProgressForDevice(position: Int): Int {
            // -1 marks that no start layout is attached.
            return if (holder is StartHolder) {
                (holder as StartHolder).getCurrentProgress(position)
            } else -1
        }

        /**
         * Check if view is instance of the StartHolder and view called on its animation method if present.
         */
        override fun playTransferCompleteAnimationForDevice(
            position: Int,
            animation: String,
            onFinish: () -> Unit
        ) {
            (holder as? StartHolder)?.playSendCompleteForDevice(position, animation, onFinish)
        }

        /**
         * Check if view is instance of the FileHolder and view called on its animation method if present.
         */
        override fun playConfettiAnimation(onFinish: () -> Unit) {
            (holder as? FileHolder)?.confettiAnimation(onFinish)
        }

        /**
         * Show dialog from file request.
         */
        override fun showFileRequestDialog(fileRequest: CMDList.FileRequest, clientIp: String) {
            // Result.of catches any exception thrown while showing and the result is discarded, so
            // a failed show does not propagate. mainUIObserver may be null here.
            Result.of<Unit, Exception> {
                fileRequestDialog.show(mainUIObserver, fileRequest, clientIp)
            }
        }

        /**
         * Show dialog from file error.
         */
        override fun showFileSizeErrorDialog(message: UIMessage) {
            fileSizeErrorDialog.show(message)
        }

        /**
         * Show retry error dialog.
         */
        override fun showRetryErrorDialog(isConnection: Boolean, id: String) {
            // As above, an exception from show is caught and dropped. mainUIObserver may be null.
            Result.of<Unit, Exception> {
                retryErrorDialog.show(isConnection, mainUIObserver, id)
            }
        }

        /**
         * Show dialog from what's new.
         */
        override fun showWhatsNewDialog() {
            // Before attachView, mainUIObserver is still null when passed on.
            whatsNewDialog.show(mainUIObserver)
        }

        /**
         * Show loot box icon on the active start holder.
         */
        override fun showLootIcon(url: String) {
            (holder as? StartHolder)?.showLootBox(url)
        }

        /**
         * Show refresh animation on the current device list view.
         */
        override fun showRefresh(isRefreshing: Boolean) {
            (holder as? StartHolder)?.showRefresh(isRefreshing)
        }

        /**
         * Show lobby text message.
         */
        override fun showLobbyMessage(show: Boolean) {
            (holder as? StartHolder)?.showLobbyMessage(show)
        }

        /**
         * Show message in toast.
         */
        override fun showMessage(message: UIMessage) {
            // The message is localized against the view's context when shown.
            Toast.makeText(
                context,
                getLocalizedUIMessage(context, message),
                Toast.LENGTH_LONG
            ).show()
        }

        /**
         * Show message in snack bar.
         */
        override fun showSnackMessage(message: UIMessage) {
            // Anchored to the parent viewGroup that holds the inflated layout, with a dismiss
            // action.
            SnackBarHelper.show(
                view = viewGroup,
                message = getLocalizedUIMessage(context, message),
                showAction = true
            )
        }
    }
}
