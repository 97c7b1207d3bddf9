package com.dalvebex.share

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.github.kittinunf.result.Result
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.SceneController
import com.dalvebex.share.scenes.SceneModel
import com.dalvebex.share.scenes.main.MainActivity
import com.dalvebex.share.scenes.main.MainSceneModel
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.NSFile
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.params.MainParams
import com.dalvebex.share.scenes.params.SceneParams
import com.dalvebex.share.scenes.params.SetupParams
import com.dalvebex.share.scenes.params.WebViewParams
import com.dalvebex.share.scenes.setup.SetupActivity
import com.dalvebex.share.scenes.setup.SetupSceneModel
import com.dalvebex.share.scenes.setup.holders.SetupLayoutState
import com.dalvebex.share.scenes.webview.WebViewSceneModel
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.splash.SplashActivity
import com.dalvebex.share.utils.Constants
import com.dalvebex.share.utils.DownloadHelper
import com.dalvebex.share.utils.IntentExtrasData
import com.dalvebex.share.utils.IntentUtils
import com.dalvebex.share.utils.MetricsLogger
import com.dalvebex.share.utils.PhotoUtil
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.Utility
import com.dalvebex.share.utils.compat.PermissionUtilsCompat
import com.dalvebex.share.utils.file.FileUtils
import com.dalvebex.share.utils.getLocalizedUIMessage
import com.dalvebex.share.utils.ui.ActivityMenu
import com.dalvebex.share.utils.ui.AvatarUnlockDialog
import com.dalvebex.share.utils.ui.ProfileAvatar
import com.dalvebex.share.utils.ui.data.ActivityTransitionAnimationData
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteOrder

@SuppressLint("HardwareIds")
abstract class BaseActivity : AppCompatActivity(), IHostActivity {
    abstract val layoutId: Int
    abstract val toolbarId: Int?

    // the scene controller handling this activity, one scene per activity
    lateinit var controller: SceneController
    // the current model of the scene handled by this activity
    lateinit var model: Any

    // preferences manager
    private val storage: KeyValueStorage by lazy {
        KeyValueStorage.SharedPrefs(this)
    }

    // handler to send a post event to the main UI thread
    private val handler = Handler()

    // state of multicast connection for nsd
    private var multicastLock: WifiManager.MulticastLock? = null

    private val avatarUnlockDialog: AvatarUnlockDialog by lazy { AvatarUnlockDialog(this) }

    protected val photoUtil = PhotoUtil.Default()

    val shouldSendResumeEvent: Boolean
        get() {
            // Only send the resume event if 3 mins have passed
            val lastTime = storage.getLong(KeyValueStorage.StringKey.ResumeEventTimer, 0)
            val difference = System.currentTimeMillis() - lastTime
            // 1_000 * 60 * 3 = 180,000 ms. With no stored timer the default is 0, so the
            // difference is the whole epoch time and the first resume always counts.
            return difference > 1_000 * 60 * 3
        }

    /**
     * Function with the required parameters and return type to initialize the scene controller
     * that manages this activity
     * @return a valid SceneController
     * */
    abstract fun initController(
        receivedModel: Any,
        shareService: ShareService,
        // this activity context saved bundle
        savedInstanceState: Bundle?
    ): SceneController

    private fun getSavedInstanceModel(savedInstanceState: Bundle?): SceneModel? {
        if (savedInstanceState == null) {
            return null
        }

        // "type" and the keys below are written by onSaveInstanceState, and both sides must use
        // the same names. Other model types save no "type", so null is returned and onCreate falls
        // back to the cached model.
        if (savedInstanceState.getString("type") != null) {
            val type = savedInstanceState.getString("type")!!
            when {
                type == SETUP_MODEL -> {
                    return SetupSceneModel().apply {
                        avatar =
                            ProfileAvatar.fromInt(savedInstanceState.getInt("avatarCode"))
                        isUpdate = savedInstanceState.getBoolean("isUpdate")
                        locationEnabled = savedInstanceState.getBoolean("locationEnabled")
                        filesEnabled = savedInstanceState.getBoolean("filesEnabled")
                        this.nickname = savedInstanceState.getString("nickname")!!
                        val layoutState =
                            SetupLayoutState.fromJSON(
                                savedInstanceState.getString(
                                    "layoutState"
                                )!!
                            )
                        // When fromJSON yields null, the setup falls back to the nickname step.
                        this.layoutState = layoutState ?: SetupLayoutState.NickName()
                    }
                }
                type == MAIN_MODEL -> {
                    return MainSceneModel().apply {

                        // If the bundle has no "state", the model is returned with its defaults,
                        // and devices, selection and files are skipped.
                        state = SharingState.fromJSON(
                            savedInstanceState.getString("state") ?: return this
                        )!!

                        devices =
                            ArrayList(DeviceItem.fromJSONArray(savedInstanceState.getString("devices")!!))

                        // Optional, because onSaveInstanceState writes this key only when a device
                        // is selected.
                        if (savedInstanceState.getString("selectedDevice") != null) {
                            selectedDevice =
                                DeviceItem.fromJSON(
                                    savedInstanceState.getString(
                                        "selectedDevice"
                                    )!!
                                )
                        }

                        // Optional, because it is written only when filesData is non-empty;
                        // otherwise filesData keeps its default.
                        if (savedInstanceState.getString("selectedFiles") != null) {
                            val files = savedInstanceState.getString("selectedFiles")!!
                            this.filesData = ArrayList(NSFile.fromJSONArray(files))
                        }
                    }
                }
                else -> return null
            }
        }
        return null
    }

    /**
     * the model cached for this activity class
     * */
    private val cachedModel: Any?
        get() = cachedModels[this::class.java]

    /**
     * called by android sdk when this activity is created
     * @param savedInstanceState an optional android bundle object
     * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        toolbarId?.let {
            setSupportActionBar(this.findViewById(it))
        }

        // Saved state wins. When there is no bundle, or the bundle holds no known "type", the
        // model cached for this class is used instead. MainActivity and SetupActivity always have
        // a cached entry, so null here only happens for classes never given a model by goToScene
        // or setCachedModel.
        var receivedModel: Any? = getSavedInstanceModel(savedInstanceState)

        if (savedInstanceState == null || receivedModel == null) {
            receivedModel = cachedModel
        }

        if (receivedModel == null) {
            restartApplication()
            return
        }

        model = receivedModel

        try {
            controller = initController(receivedModel, ShareService(this), savedInstanceState)
        } catch (e: Exception) {
            // finish() is called inside onCreate on this path, so Android skips onStart and
            // onResume and the unset controller is never reached there.
            restartApplication()
        }
    }

    /**
     * called by android sdk when this activity becomes visible to the user
     * */
    override fun onStart() {
        super.onStart()
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    // An immediate update takes over the screen until it is installed or cancelled.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        Constants.GooglePlay.UPDATE_REQUEST_CODE
                    )
                }
            }
        }

        // activityMessage lives in the companion, so a message set by the previous activity's
        // goToScene or finishScene is delivered here. It is cleared only when the controller
        // returns true; otherwise onResume offers it again.
        if (controller.onStart(activityMessage)) {
            activityMessage = null
        }
    }

    /**
     * called by android sdk when this activity begins to interact with the user
     * */
    override fun onResume() {
        super.onResume()

        if (shouldSendResumeEvent) {
            // The timer is stored before logging, so the next event waits another three minutes
            // from this moment.
            storage.putLong(KeyValueStorage.StringKey.ResumeEventTimer, System.currentTimeMillis())
            FirebaseAnalytics.getInstance(this)
                .also { instance -> MetricsLogger(instance).logAppOpened() }
        }

        val appUpdateManager = AppUpdateManagerFactory.create(this)

        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // Restarts an immediate update that is already running, so returning to the app
                // puts the user back into the update flow.
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    Constants.GooglePlay.UPDATE_REQUEST_CODE
                )
            }
        }

        if (controller.onResume(activityMessage)) {
            activityMessage = null
        }
    }

    /**
     * called by android sdk when this activity will lose focus but is still visible
     * the user can leave the application at this point
     * */
    override fun onPause() {
        super.onPause()
        controller.onPause()
    }

    /**
     * called by android sdk when this activity is no longer visible to the user
     * */
    override fun onStop() {
        // clear all handler message
        handler.removeCallbacksAndMessages(null)
        super.onStop()
        controller.onStop()
    }

    /**
     * called by android sdk when menu options are selected
     * @param item the android sdk menu item
     * */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (item.isCheckable) {
            item.isChecked = true
        }
        controller.onOptionsItemSelected(id)
        // Always reports the item as handled, so the superclass never sees it.
        return true
    }

    /**
     * called by android sdk when the current state of the activity is backed up
     * */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the two models below are saved. Any other model writes no "type" and is rebuilt
        // from the cache.
        when (val receivedModel = model) {
            is SetupSceneModel -> {
                outState.putString("type", SETUP_MODEL)
                outState.putBoolean("isUpdate", receivedModel.isUpdate)
                outState.putString("nickname", receivedModel.nickname)
                outState.putInt("avatarCode", receivedModel.avatar.ordinal)
                outState.putBoolean("locationEnabled", receivedModel.locationEnabled)
                outState.putBoolean("filesEnabled", receivedModel.filesEnabled)
                outState.putString(
                    "layoutState",
                    SetupLayoutState.toJSON(receivedModel.layoutState)
                )
            }
            is MainSceneModel -> {
                outState.apply {
                    putString("type", MAIN_MODEL)
                    // These key names must match the ones read in getSavedInstanceModel.
                    putString("state", SharingState.toJSON(receivedModel.state).toString())
                    putString(
                        "devices",
                        DeviceItem.toJSONArray(receivedModel.devices).toString()
                    )

                    val device = receivedModel.selectedDevice
                    if (device != null) {
                        putString(
                            "selectedDevice",
                            DeviceItem.toJSON(device).toString()
                        )
                    }

                    if (receivedModel.filesData.isNotEmpty()) {
                        putString(
                            "selectedFiles",
                            NSFile.toJSON(receivedModel.filesData).toString()
                        )
                    }
                }
            }
        }
    }

    /**
     * called by android sdk when the back button of the device is clicked
     * */
    override fun onBackPressed() {
        if (controller.onBackPressed()) {
            super.onBackPressed()
        }
    }

    /**
     * go to a new scene without sending data to it
     *
     * @param activityClass the activity class to start
     * @param isExitCompletely flag for whether to exit completely
     * */
    private fun startActivity(activityClass: Class<*>, isExitCompletely: Boolean = false) {
        val intent = Intent(this, activityClass).apply {
            if (isExitCompletely) {
                // Clears the back stack, so the new activity becomes the only one in the task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }
        startActivity(intent)
    }

    /**
     * called by android sdk when creating the menu options for this activity
     * @param menu the android sdk menu object
     * @return checker flag to determine if the operation succeeds or not
     * */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // onCreate can return before the controller is set when it restarts the app. No menu is
        // shown in that case.
        if (!::controller.isInitialized) {
            return false
        }
        controller.menuResourceId?.let { menuInflater.inflate(it, menu) }
        controller.onMenuChanged(ActivityMenu(menu))
        return true
    }

    /**
     * create a new scene model from scene params
     * @param params the input parameters for the new activity
     * @return the new activity scene model
     * */
    private fun createNewSceneFromParams(params: SceneParams): Any {
        // Params with no matching model throw IllegalArgumentException.
        return when (params) {
            is MainParams -> MainSceneModel()
            is SetupParams -> SetupSceneModel(params.isUpdate)
            is WebViewParams -> {
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(params.url))
                val resolveInfo: ResolveInfo? = this.packageManager
                    .resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
                // Holds the label of the default handler for the URL. With no handler, resolveInfo
                // is null and Kotlin's toString on null gives the text "null".
                val packageName = resolveInfo?.loadLabel(this.packageManager).toString()

                WebViewSceneModel(params.title, params.url, packageName)
            }
            else -> throw IllegalArgumentException("Don't know how to create a model from ${params::class.java}")
        }
    }

    /**
     * request a refresh for the activity menu
     * */
    override fun refreshToolbarItems() {
        invalidateOptionsMenu()
    }

    override fun refreshMediaScanner(paths: List<String>) {
        // No-op completion callback; the scan runs asynchronously.
        MediaScannerConnection.scanFile(this, paths.toTypedArray(), null) { _, _ -> }
    }

    /**
     * get locale resource string from a placeholder UIMessage object
     * @param message an UIMessage
     * */
    override fun getLocalizedString(message: UIMessage): String {
        return getLocalizedUIMessage(this, message)
    }

    override fun goToScene(
        params: SceneParams,
        keep: Boolean, // whether or not to keep the current scene allocated or free up memory
        deletePastIntents: Boolean,
        activityMessage: ActivityMessage?,
        animationData: ActivityTransitionAnimationData?
    ) {
        if (!keep) {
            finish()
        }

        // The message and the new model must both be in place before startActivity, because the
        // new activity reads them from the companion in its onCreate and onStart.
        setActivityMessage(activityMessage)

        // Replacing the entry gives every navigation a fresh model, even if an older instance of
        // the same activity class is still alive.
        cachedModels[params.activityClass] = createNewSceneFromParams(params)
        startActivity(params.activityClass, deletePastIntents)

        // should I attach animations to transition between the old and new scenes
        if (animationData?.forceAnimation == true) {
            overridePendingTransition(animationData.enterAnim, animationData.exitAnim)
        }
    }

    /**
     * set an activity message. the next scene can access it with 2 events: onStart or onResume
     * @param message activity message
     * @return void
     * */
    protected fun setActivityMessage(message: ActivityMessage?) {
        activityMessage = message
    }

    override fun showUnlockAvatarDialog(
        avatar: ProfileAvatar,
        message: UIMessage
    ) {
        // Avoids stacking a second dialog while one is already showing.
        if (!avatarUnlockDialog.isShowing()) {
            avatarUnlockDialog.showDialog(avatar, message)
        }
    }

    /**
     * go back to the current scene from it's child scene and send it an activity message
     * to process when it resumes it's standard execution
     * @param activityMessage the message for the scene that resumes, kept only when not null
     * @return void
     * */
    override fun finishScene(
        activityMessage: ActivityMessage?,
        animationData: ActivityTransitionAnimationData?
    ) {
        // A null message leaves any pending message untouched instead of clearing it.
        activityMessage?.let {
            setActivityMessage(activityMessage)
        }

        finish()

        // should I attach animations to transition between the old and new scenes
        if (animationData?.forceAnimation == true) {
            overridePendingTransition(animationData.enterAnim, animationData.exitAnim)
        }
    }

    override fun postDelay(runnable: Runnable, delayMilliseconds: Long) {
        handler.postDelayed(runnable, delayMilliseconds)
    }

    override fun stopMessagesAndCallbacks() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * restart the application and take the user back to the splash screen
     * */
    private fun restartApplication() {
        startActivity(Intent(this, SplashActivity::class.java))
        this.finish()
    }

    /**
     * show a little toast messages below the view
     * @param message the message to show
     * @return void
     * */
    override fun showToastMessage(message: UIMessage) {
        Toast.makeText(
            this,
            getLocalizedUIMessage(this, message),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * use an external activity to pick a file from device storage
     * */
    override fun launchExternalActivityForResult(params: ExternalActivityParams) {
        when (params) {
            is ExternalActivityParams.BrowserHandleDownload -> {
                var fileName = intent.getStringExtra("name") ?: "noname"
                // The first ';'-separated part containing "filename" wins. Example:
                // attachment;filename="a.pdf" gives a.pdf, and filename*=UTF-8''a%20b.pdf gives
                // "a b.pdf". With an empty Content-Disposition, the intent extra "name" is used, or
                // "noname" if that is missing.
                if (params.contentDisposition != "") {
                    for (contentPart in params.contentDisposition.split(";")) {
                        if (contentPart.contains("filename")) {
                            fileName = contentPart.replace("filename=", "").replace("\"", "").trim()
                            if (fileName.startsWith("filename*=")) fileName = Uri.decode(fileName.substringAfter("''"))
                            break
                        }
                    }
                }
                DownloadHelper.createDownloader(this, url = params.url, name = fileName)
            }
            is ExternalActivityParams.ImagePicker -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .apply {
                        // Filter to only show results that can be "opened", such as a
                        // file (as opposed to a list of contacts or timezones)
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        type = "*/*"
                        putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf("image/*", "video/*")
                        )
                    }
                // Shares its request code with OpenBrowserFilePicker, so both results arrive under
                // the same code. The general file picker uses REQUEST_CODE_DOC.
                startActivityForResult(intent, Constants.FilePicker.REQUEST_CODE_PHOTO)
            }
            is ExternalActivityParams.FilePicker -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .apply {
                        // Filter to only show results that can be "opened", such as a
                        // file (as opposed to a list of contacts or timezones)
                        addCategory(Intent.CATEGORY_OPENABLE)
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        type = "*/*"
                    }

                startActivityForResult(intent, Constants.FilePicker.REQUEST_CODE_DOC)
            }
            is ExternalActivityParams.OpenBrowserFilePicker -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        // Single selection, unlike the other pickers.
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                        type = "image/*"
                    }

                startActivityForResult(intent, Constants.FilePicker.REQUEST_CODE_PHOTO)
            }
            is ExternalActivityParams.FilePresent -> {
                startActivity(
                    IntentUtils.createIntentToOpenFileInExternalApp(
                        this,
                        File(params.filepath)
                    )
                )
            }
            is ExternalActivityParams.RefreshGalleryPath -> {
                MediaScannerConnection.scanFile(
                    this, arrayOf(params.file.absolutePath),
                    null
                ) { _, _ -> }
            }
            is ExternalActivityParams.OpenExternalBrowser -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(params.url)))
            }
        }
    }

    override fun getIntentExtras(): IntentExtrasData? {
        return when {
            // Missing or empty extras mean nothing was shared.
            intent.extras == null || intent.extras!!.isEmpty -> null
            else -> {
                when (intent.action) {
                    Intent.ACTION_SEND -> return when {
                        "text/plain" == intent.type -> {
                            intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                                return IntentExtrasData.IntentExtrasTextSend(
                                    IntentUtils.ACTION_SEND_TEXT,
                                    it
                                )
                            }
                        }
                        else -> {
                            // A missing stream, a non-Uri parcelable, or a Uri that FileUtils
                            // cannot resolve all yield null.
                            val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri

                            uri?.let {
                                val result = FileUtils.getPathAndSizeFromUri(
                                    uri,
                                    contentResolver,
                                    this,
                                    intent
                                )
                                if (result == null) {
                                    null
                                } else {
                                    return IntentExtrasData.IntentExtrasSend(
                                        Intent.ACTION_SEND,
                                        listOf(result)
                                    )
                                }
                            }
                        }
                    }
                    Intent.ACTION_SEND_MULTIPLE -> {
                        // Multiple items are read from clipData, not EXTRA_STREAM. Without
                        // clipData, nothing is returned.
                        val clipData = intent.clipData ?: return null
                        val files = mutableListOf<Pair<String, Long>>()
                        val clipSize = clipData.itemCount
                        for (clipIndex in 0 until clipSize) {
                            val clipDataItem = clipData.getItemAt(clipIndex)

                            // Items without a Uri, and Uris that cannot be resolved, are skipped.
                            // If none remain, null is returned.
                            if (clipDataItem.uri != null) {
                                val parsed = FileUtils.getPathAndSizeFromUri(
                                    clipDataItem.uri,
                                    contentResolver,
                                    this,
                                    intent
                                )
                                if (parsed != null) {
                                    files.add(parsed)
                                }
                            }
                        }

                        return when {
                            files.isNotEmpty() -> IntentExtrasData.IntentExtrasSend(
                                Intent.ACTION_SEND_MULTIPLE,
                                files
                            )
                            else -> null
                        }
                    }
                    else -> null
                }
            }
        }
    }

    companion object {
        /**
         * One pending message shared by all activities. The next controller to accept it in
         * onStart or onResume consumes it.
         */
        private var activityMessage: ActivityMessage? = null

        /**
         * Static, so models survive activity recreation within the process. There is one model per
         * activity class, with entries always present for MainActivity and SetupActivity.
         */
        private val cachedModels = hashMapOf<Class<*>, Any>(
            MainActivity::class.java to MainSceneModel(),
            SetupActivity::class.java to SetupSceneModel(),
        )

        private const val MAIN_MODEL = "MainSceneModel"

        private const val SETUP_MODEL = "SetupSceneModel"

        /**
         * saves a new model for a class
         * @param clazz the activity class that will contain the model
         * */
        fun setCachedModel(clazz: Class<*>, model: Any) {
            // The next activity of that class created without a restorable bundle receives this
            // model.
            cachedModels[clazz] = model
        }
    }

    enum class RequestCode {
        // request permission to write files
        writeAccess,

        // request permission to read files
        readAccess
    }

    // Get the content resolver instance for this context.
    override fun getContentResolver(): ContentResolver {
        // Always returns the application context's resolver, never this activity's own.
        return applicationContext.contentResolver
    }

    override fun getHandler(): Handler {
        return handler
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntentExtras reads the newest share, not the one that
        // first launched the activity.
        setIntent(intent)
    }

    override fun setAppTheme(themeResource: Int) {
        setTheme(themeResource)
    }

    override fun contextMenuRegister(view: View) {
        registerForContextMenu(view)
    }

    override fun checkPermissions(
        requestCode: Int,
        permission: String
    ): Boolean {
        // Returns true only if the permission is already granted. Otherwise the system request is
        // started and false is returned; the answer arrives later under requestCode.
        if (
            PermissionUtilsCompat.checkPermission(
                applicationContext,
                permission
            )
        ) {
            return true
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(permission),
                requestCode
            )
        }
        return false
    }

    override fun checkPermissions(
        requestCode: Int,
        permission: Array<String>
    ): Boolean {
        if (
            PermissionUtilsCompat.checkPermissions(
                applicationContext,
                permission
            )
        ) {
            return true
        } else {
            ActivityCompat.requestPermissions(this, permission, requestCode)
        }
        return false
    }

    @SuppressLint("MissingPermission")
    override fun getLocationUpdates(
        locationRequest: LocationRequest,
        locationCallback: LocationCallback
    ) {

        // Either fine or coarse location is enough. With neither, a toast is shown and the
        // activity finishes after 2 s, unless onStop clears the handler first.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            showToastMessage(UIMessage(R.string.permission_failed_location))
            handler.postDelayed({ finish() }, 2000L)
            return
        }

        LocationServices.getFusedLocationProviderClient(this)
            .requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
    }

    override fun getDeviceIP(): String? {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        val ipAddress = wifiInfo.ipAddress

        // Convert little-endian to big-endian if needed
        val bigEndianIpAddress = if (
            ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)
        ) Integer.reverseBytes(ipAddress) else ipAddress

        val ipByteArray = BigInteger.valueOf(bigEndianIpAddress.toLong()).toByteArray()

        var ipAddressString: String?
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray).hostAddress
        } catch (ex: UnknownHostException) {
            Log.e("WIFIIP", "Unable to get host address.")
            ipAddressString = null
        }

        return ipAddressString
    }

    override fun getReviewManager(): ReviewManager = ReviewManagerFactory.create(this)

    /**
     * Result.of captures any exception, so a failure here is not thrown to the caller.
     */
    override fun acquireMulticastLock() {
        Result.of<Unit, Exception> {
            val lock = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createMulticastLock("multicastLock") ?: throw Exception()
            multicastLock = lock
            // Reference counted, so each acquire needs a matching release before the lock is
            // actually freed.
            multicastLock!!.setReferenceCounted(true)
            multicastLock!!.acquire()
        }
    }

    override fun releaseMulticastLock() {
        // Releases once and forgets the lock. Does nothing when no lock is held.
        multicastLock?.release().also {
            multicastLock = null
        }
    }

    override fun registerBroadcastReceiver(receiver: BroadcastReceiver, intentFilter: IntentFilter) {
        registerReceiver(receiver, intentFilter)
    }

    override fun unregisterBroadcastReceiver(receiver: BroadcastReceiver) {
        unregisterReceiver(receiver)
    }

    /**
     * Observe network changes through the given callback
     * @return void */
    override fun registerNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // On API 24 and later only the default network is tracked. Older versions report networks
        // matching a default NetworkRequest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(callback)
        } else
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                callback
            )
    }

    override fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .unregisterNetworkCallback(callback)
    }

    override fun vibrate(time: Long, type: Utility.VibrationType) {
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        when (type) {
            Utility.VibrationType.OneShot -> {
                // VibrationEffect exists from API 26 onward. Older devices use the millisecond
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            time,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    vibrator.vibrate(time)
                }
            }
            Utility.VibrationType.Twice -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // -1: play the pattern once without repeating
                    vibrator.vibrate(
                        VibrationEffect.createWaveform(
                            longArrayOf(0, time, 50, time),
                            -1
                        )
                    )
                } else {
                    // Same pattern as above; -1 again means the pattern plays once.
                    vibrator.vibrate(longArrayOf(0, time, 50, time), -1)
                }
            }
        }
    }

    override fun playSound(rawFile: Int) {
        // create gives null when the sound cannot be played, and then nothing is heard. Each
        // player is released once its sound ends.
        MediaPlayer.create(this, rawFile)?.apply { setOnCompletionListener { it.release() } }?.start()
    }

    override fun stopLocationUpdate(locationCallback: LocationCallback) {
        LocationServices
            .getFusedLocationProviderClient(this)
            .removeLocationUpdates(locationCallback)
    }

    override fun keepScreenOn(keepOn: Boolean) {
        if (keepOn)
            this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
