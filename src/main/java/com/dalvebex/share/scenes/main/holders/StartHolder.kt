/*
 * Drives the main start screen: it finds its views under the given root, shows the device list,
 * wires taps to uiObserver and redraws the file panel for each SharingState. Each view is looked
 * up lazily on first use. The init block creates the device list wrapper, attaches a DeviceAdapter
 * backed by a VirtualDeviceList over the model, starts the ripple animation and registers the
 * listeners. The per-device methods look up the DeviceHolder at a list position through
 * deviceListView and act only when one is found.
 */
package com.dalvebex.share.scenes.main.holders

import android.content.ClipboardManager
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dalvebex.share.R
import com.dalvebex.share.scenes.main.DevicesListItemListener
import com.dalvebex.share.scenes.main.MainSceneModel
import com.dalvebex.share.scenes.main.data.DeviceAdapter
import com.dalvebex.share.scenes.main.data.DeviceHolder
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.main.data.VirtualDeviceList
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.getLocalizedUIMessage
import com.dalvebex.share.utils.ui.ProfileAvatar
import com.dalvebex.share.utils.virtuallist.VirtualListView
import com.dalvebex.share.utils.virtuallist.VirtualRecyclerView
import com.skyfishjy.library.RippleBackground
import de.hdodenhof.circleimageview.CircleImageView

class StartHolder(val view: View,
                  val model: MainSceneModel,
                  avatar: ProfileAvatar,
                  val devicesListItemListener: DevicesListItemListener?,
                  val clipboardManager: ClipboardManager) : BaseMainHolder() {

    /**
     *  Holder Views
     */
    private val fileButton : FloatingActionButton by lazy { view.findViewById<FloatingActionButton>(R.id.file_btn) }
    private val rippleBackground: RippleBackground by lazy { view.findViewById<RippleBackground>(R.id.ripple_bg) }
    private val avatarImage: CircleImageView by lazy { view.findViewById<CircleImageView>(R.id.user_avatar) }
    private val helpImage: CircleImageView by lazy { view.findViewById<CircleImageView>(R.id.help) }
    private val lootImage: ImageView by lazy { view.findViewById<ImageView>(R.id.loot) }
    private val recyclerViewDevices: RecyclerView by lazy { view.findViewById<RecyclerView>(R.id.recyclerViewDevices) }
    private val lobbyMessageLayout: LinearLayout by lazy { view.findViewById<LinearLayout>(R.id.lobby_message) }
    private val fileContainer : LinearLayout by lazy { view.findViewById<LinearLayout>(R.id.file) }
    private val fileStatusText : TextView by lazy { view.findViewById<TextView>(R.id.file_status) }
    private val fileTypeImage : ImageView by lazy { view.findViewById<ImageView>(R.id.file_type) }
    internal val titleImage : ImageView by lazy { view.findViewById<ImageView>(R.id.elapp_title) }
    internal val subTitleImage: ImageView by lazy { view.findViewById<ImageView>(R.id.es_elapp) }
    private val fileNameText: TextView by lazy { view.findViewById<TextView>(R.id.file_name) }
    private val versionText: TextView by lazy { view.findViewById<TextView>(R.id.version_text) }
    private val xFileButton : ImageView by lazy { view.findViewById<ImageView>(R.id.remove_file) }
    private val swipeRefreshLayout: SwipeRefreshLayout by lazy { view.findViewById<SwipeRefreshLayout>(R.id.devices_refresher) }

    /**
     * Assigned once in init, before the adapter is attached, because setAdapter is called on this
     * wrapper.
     */
    val deviceListView: VirtualListView

    init{
        deviceListView = VirtualRecyclerView(recyclerViewDevices)
        avatarImage.setImageResource(avatar.avatar)
        rippleBackground.startRippleAnimation()
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(view.context, R.color.plus_color))
        versionText.text = "1.4.0"
        // This step must follow the creation of deviceListView; run any earlier, it would read an
        // unassigned property.
        deviceListView.setAdapter(DeviceAdapter(view.context, devicesListItemListener,VirtualDeviceList(model), clipboardManager))
        setListeners()
    }

    /**
     * GONE rather than INVISIBLE, so a hidden message takes no layout space.
     */
    fun showLobbyMessage(show: Boolean){
        if (show){
            lobbyMessageLayout.visibility = View.VISIBLE
        } else {
            lobbyMessageLayout.visibility = View.GONE
        }
    }

    private fun setListeners(){
        // Every listener reaches uiObserver through a safe call, so taps that arrive before an
        // observer is set do nothing.
        fileButton.setOnClickListener { uiObserver?.onPickFilePressed() }
        xFileButton.setOnClickListener { uiObserver?.onCancelFileTypePick() }
        avatarImage.setOnClickListener { uiObserver?.onAvatarPressed() }
        helpImage.setOnClickListener { uiObserver?.onHelpPressed() }
        swipeRefreshLayout.setOnRefreshListener { uiObserver?.onRefresh() }
        setTitleListener()
    }

    /**
     * On title tap shows the subtitle for two seconds, then restores the title and its listener
     */
    internal fun setTitleListener(){
        // The listener removes itself for the swap, so further taps within the 2000 ms window
        // cannot queue more delayed restores. The delayed block re-arms it.
        titleImage.setOnClickListener {
            uiObserver?.onEasterEggFound()
            titleImage.setOnClickListener(null)
            subTitleImage.visibility = View.VISIBLE
            titleImage.visibility = View.GONE
            // A Handler built with no looper binds to the current thread's looper. Click callbacks
            // run on the main thread, so the restore also runs there.
            Handler().postDelayed({
                setTitleListener()
                subTitleImage.visibility = View.GONE
                titleImage.visibility = View.VISIBLE
            }, 2000)
        }
    }

    fun showLootBox(url: String){
        // The lambda captures url. A second call replaces the listener, so only the latest url is
        // passed on.
        lootImage.setOnClickListener { uiObserver?.onLootBoxPressed(url) }
        lootImage.visibility = View.VISIBLE
        lootBoxAnimation()
    }


    private fun lootBoxAnimation() {
        val animShake = AnimationUtils.loadAnimation(view.context, R.anim.shakeanimation)
        lootImage.animation = animShake
    }

    /**
     * Shows or hides refresh of SwipeRefreshLayout
     */
    fun showRefresh(isRefreshing: Boolean){
        swipeRefreshLayout.isRefreshing = isRefreshing
    }

    /**
     * Sets the load of a single device on that position to true or false,
     * based on isLoading param
     */
    fun isLoading(position: Int, isLoading: Boolean){
        // The holder can be missing or of another type, for example when the row is off screen. In
        // that case the call is skipped.
        val holder = deviceListView.getViewHolder(position)
        if (holder is DeviceHolder){
            holder.isLoading(isLoading)
        }
    }

    /**
     * Sets the progress-bar of a device on a specific position from the list to progress
     */
    fun setProgressForDevice(position: Int, progress: Int){
        val holder = deviceListView.getViewHolder(position)
        if (holder is DeviceHolder){
            holder.setProgress(progress)
        }
    }

    /**
     * Returns -1 when no DeviceHolder sits at the position, so callers can tell a missing row from
     * a real progress value such as 0.
     */
    fun getCurrentProgress(position: Int): Int {
        val holder = deviceListView.getViewHolder(position)
        if (holder is DeviceHolder){
            return holder.getProgress()
        } else {
            return -1
        }
    }

    /**
     * Plays the animation of the device on the position from the list
     * and calls onFinish when the animation is over
     */
    fun playSendCompleteForDevice(position: Int, animation: String, onFinish: () -> Unit){
        // If no DeviceHolder is found, the animation never plays and onFinish is never called.
        val holder = deviceListView.getViewHolder(position)
        if (holder is DeviceHolder){
            holder.playTransferCompleteAnimation(animation, onFinish)
        }
    }

    /**
     * Updates Views based on received SharingState
     */
    override fun updateState(state: SharingState) {
        // Receiving and any unlisted state leave every view as it is.
        when(state){
            is SharingState.Idle -> {
                fileContainer.visibility = View.GONE
                fileButton.visibility = View.VISIBLE
                fileStatusText.text = getLocalizedUIMessage(view.context, UIMessage(R.string.pick_file_first))
            }
            is SharingState.Sharing -> {
                // Only the status text changes. The file panel stays visible as FilePicked left
                // it.
                fileStatusText.text = getLocalizedUIMessage(view.context, UIMessage(R.string.waiting_for_accept))
            }
            is SharingState.Receiving -> {

            }
            is SharingState.FilePicked -> {
                fileContainer.visibility = View.VISIBLE
                fileButton.visibility = View.GONE
                // With names ["a.pdf"], "a.pdf" is shown as is. With three names,
                // many_files_picked is formatted with 3. An empty list also takes the else branch,
                // formatted with 0.
                if (state.names.size == 1) fileNameText.text = state.names.first()
                else fileNameText.text = getLocalizedUIMessage(view.context, UIMessage(R.string.many_files_picked, state.names.size))
                fileStatusText.text = getLocalizedUIMessage(view.context, UIMessage(R.string.tap_to_send))
                fileTypeImage.setImageResource(state.fileType.drawableImage)
            }
            is SharingState.FileStatusUpdate -> {
                // The state carries its own UIMessage. Panel and button visibility keep whatever
                // the previous state set.
                fileStatusText.text = getLocalizedUIMessage(view.context, state.message)
            }
            else -> {}
        }
    }

}
