/*
 * Gathers the host-side setup that the scene tests share, all acting on the one Robolectric
 * application. A typical test stores an account and fakes Wi-Fi and permissions. It then starts an
 * activity through start, which first resets BaseActivity's cached models, and reports a network
 * so the main screen's service comes up. Finally it uses waitFor to pump the main looper while
 * socket threads work. follow and latestDialogView read what the app already asked Android for, so
 * they only work after the step that launched the activity or opened the dialog.
 */
package com.dalvebex.share

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import org.robolectric.shadows.ShadowEnvironment
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import com.dalvebex.share.scenes.main.MainActivity
import com.dalvebex.share.scenes.main.MainSceneModel
import com.dalvebex.share.scenes.setup.SetupActivity
import com.dalvebex.share.scenes.setup.SetupSceneModel
import org.junit.Assert.assertEquals
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.utils.ui.ProfileAvatar
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

/**
 * What Android (the host) does around the app in tests: stored state, the Wi-Fi address, the
 * default network, and running the main looper while background threads work.
 */
object TestHost {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun storage() = KeyValueStorage.SharedPrefs(app)

    fun storeAccount(name: String = "Ana", avatar: ProfileAvatar = ProfileAvatar.CAT): ActiveAccount {
        // On a device the public folders, Downloads among them, lie inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        // The account reuses the stored app UUID rather than a new one, so the account and the
        // device identity agree; anything keyed by that UUID, such as the server port in
        // ReceiveTest, then matches.
        val uuid = storage().getString(KeyValueStorage.StringKey.AppUUID, "")
        return ActiveAccount(name, avatar, uuid).also {
            storage().putString(KeyValueStorage.StringKey.ActiveAccount, it.toJSON().toString())
        }
    }

    /** The Wi-Fi connection gives this device the loopback address. */
    fun connectWifi() {
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        // Sets the info on the application's shadowed WifiManager, so the app sees the loopback
        // address whenever it asks for the connection info.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    /** Android reports a default network to every registered callback. */
    fun networkAvailable() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The callbacks are copied first, so a callback that registers or unregisters during
        // onAvailable does not disturb the loop.
        shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    fun <T : Activity> start(activity: Class<T>, intent: Intent? = null): T {
        // The models are reset before building, so no model state from an earlier test leaks into
        // this activity; setup() then runs it through create, start and resume.
        freshModels()
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    /** The models that BaseActivity keeps for the process, as a new process has them. */
    fun freshModels() {
        // These cached models live for the whole test process, so without the reset a test would
        // see state left by another test.
        BaseActivity.setCachedModel(MainActivity::class.java, MainSceneModel())
        BaseActivity.setCachedModel(SetupActivity::class.java, SetupSceneModel())
    }

    /** Starts the activity that the given one asked Android for. */
    fun <T : Activity> follow(activity: Class<T>): ActivityController<T> {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Fails the test if a different activity was launched. nextStartedActivity removes the
        // intent it returns, so a second follow needs a second launch.
        assertEquals(activity.name, intent.component!!.className)
        return Robolectric.buildActivity(activity, intent).setup()
    }

    fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /** A started MainActivity, opened by the given intent if any, whose share service runs, as after Android reports a network. */
    fun startMainOnline(intent: Intent? = null): MainActivity {
        storeAccount()
        connectWifi()
        // The permission is granted before the activity starts, so it has no request to wait on.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = start(MainActivity::class.java, intent)
        networkAvailable()
        // Advances the looper clock by 1 s, so that delayed work posted when the network came up
        // runs before the caller continues.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        return activity
    }

    /** MainActivity opened by another app's share of these files (ACTION_SEND_MULTIPLE). */
    fun shareIntent(vararg files: File): Intent {
        val uris = files.map { Uri.fromFile(it) }
        return Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)).apply {
                // The ClipData holds the same URIs as EXTRA_STREAM, with the first as a raw URI
                // and the rest appended; uris.first() throws on an empty list, so at least one
                // file is needed.
                clipData = ClipData.newRawUri("", uris.first()).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
            }
    }

    fun file(name: String, bytes: ByteArray): File = File(app.filesDir, name).apply { writeBytes(bytes) }

    /** The row of a listed device, laid out as the screen shows it. */
    fun deviceRow(activity: Activity, position: Int = 0): View {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewDevices)
        waitFor("the device row") {
            // Measures and lays out at a fixed 640×640 on every round, so the RecyclerView binds
            // holders for whatever the adapter now holds; without a layout no holder exists and
            // the lookup stays null.
            list.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 640, 640)
            list.findViewHolderForAdapterPosition(position) != null
        }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.device_root)
    }

    fun latestDialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    /** Runs the main looper until the condition holds, while other threads work. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is wall-clock time, not looper time, because the work runs on real threads.
        // Each round idles posted main-thread tasks, tests the condition, then sleeps 20 ms, so
        // the default 10 000 ms allows roughly 500 rounds.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }
}
