/*
 * Declares what screen logic may ask of its hosting activity without holding the activity itself.
 * This covers threading and delayed posts, permissions, network and broadcast registration,
 * location updates, scene navigation, external activity launches, UI feedback such as toasts,
 * sounds and vibration, and multicast locking. Logic written against this interface can run with
 * any implementation of it.
 */
package com.dalvebex.share

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.view.MenuItem
import android.view.View

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.play.core.review.ReviewManager
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.params.SceneParams
import com.dalvebex.share.utils.IntentExtrasData
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.Utility
import com.dalvebex.share.utils.ui.ProfileAvatar
import com.dalvebex.share.utils.ui.data.ActivityTransitionAnimationData

interface IHostActivity {

    fun getHandler(): Handler
    fun runOnUiThread(runnable: Runnable)
    fun postDelay(runnable: Runnable, delayMilliseconds: Long)

    fun getContentResolver(): ContentResolver

    fun getReviewManager(): ReviewManager

    /**
     * Returns a Boolean for the requested permission, and the request code lets the answer be
     * matched to this check later.
     */
    fun checkPermissions(requestCode: Int, permission: String): Boolean

    fun checkPermissions(requestCode: Int, permissions: Array<String>): Boolean

    fun keepScreenOn(keepOn: Boolean)

    /**
     * Both arguments default to null, so a plain call closes the scene with no message and no
     * custom animation.
     */
    fun finishScene(sceneMessage: ActivityMessage? = null, animationData: ActivityTransitionAnimationData? = null)

    /**
     * Each callback registered here is unregistered with the same instance through the method that
     * follows.
     */
    fun registerNetworkCallback(networkCallback: ConnectivityManager.NetworkCallback)

    fun unregisterNetworkCallback(networkCallback: ConnectivityManager.NetworkCallback)

    fun getDeviceIP(): String?

    fun playSound(rawAudioFile: Int)

    fun getLocalizedString(message: UIMessage): String

    fun getIntentExtras(): IntentExtrasData?

    fun setAppTheme(themeResourceId: Int)

    fun contextMenuRegister(view: View)

    fun getLocationUpdates(locationRequest: LocationRequest, locationCallback: LocationCallback)

    fun stopLocationUpdate(locationCallback: LocationCallback)

    fun registerBroadcastReceiver(
        broadcastReceiver: BroadcastReceiver,
        intentFilter: IntentFilter
    )

    fun unregisterBroadcastReceiver(broadcastReceiver: BroadcastReceiver)

    /**
     * The kind of activity and its data come from the ExternalActivityParams variant passed in.
     */
    fun launchExternalActivityForResult(type: ExternalActivityParams)
    fun vibrate(milliseconds: Long, type: Utility.VibrationType)
    fun stopMessagesAndCallbacks()

    fun refreshToolbarItems()

    fun showToastMessage(uiMessage: UIMessage)
    fun showUnlockAvatarDialog(profileAvatar: ProfileAvatar, firstMessage: UIMessage)
    /**
     * preserveHistory is required, and clearHistory defaults to false. An optional result message
     * and animation may be handed along with the scene change.
     */
    fun goToScene(
        params: SceneParams,
        preserveHistory: Boolean,
        clearHistory: Boolean = false,
        result: ActivityMessage? = null,
        animation: ActivityTransitionAnimationData? = null
    )
    fun refreshMediaScanner(paths: List<String>)
    /**
     * Acquire and release are a pair, so each acquire should be matched by a release.
     */
    fun acquireMulticastLock()
    fun releaseMulticastLock()

    /**
     * Gives lookup of menu items by id, and returns null when no item matches.
     */
    interface IActivityMenu {
        fun findItemById(id: Int): MenuItem?
    }
}
