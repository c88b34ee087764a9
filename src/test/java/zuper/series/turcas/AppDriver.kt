package zuper.series.turcas

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.rating.RatingDialogManager
import zuper.series.turcas.utils.NetworkManager

/**
 * What the host does for the app in the tests and in LaunchApp: the device's network, the main
 * looper and time, launching the activity the app asks for, and reading what a screen shows.
 */
object AppDriver {
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    /** A validated network through the host's connectivity service, or none. */
    fun setNetwork(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        if (online) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadow.setDefaultNetworkActive(true)
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            shadow.setNetworkCapabilities(cm.activeNetwork, caps)
        } else {
            shadow.setActiveNetworkInfo(null)
        }
    }

    /** The system's network callbacks, as when the network comes back or goes. */
    fun announceNetwork(available: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork ?: cm.allNetworks.first()
        shadowOf(cm).networkCallbacks.toList().forEach {
            if (available) it.onAvailable(network) else it.onLost(network)
        }
    }

    /** Lets the main looper and the app's own threads run for a moment. */
    fun pump(virtualMs: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(virtualMs))
        Thread.sleep(15)
    }

    fun pumpUntil(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            pump()
            if (condition()) return true
        }
        return condition()
    }

    fun pumpFor(realMs: Long) {
        val end = System.currentTimeMillis() + realMs
        while (System.currentTimeMillis() < end) pump()
    }

    /** Launches the app as its launcher icon does. */
    fun launchSplash(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** Starts the activity that the app asked the host for, once it has asked. */
    fun <T : Activity> followStartedActivity(): T? {
        var intent = shadowOf(app).nextStartedActivity
        if (!pumpUntil { intent = intent ?: shadowOf(app).nextStartedActivity; intent != null }) return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun launchMain(): MainActivity {
        launchSplash()
        return followStartedActivity()!!
    }

    fun webView(activity: Activity): WebView = activity.findViewById(R.id.webView)

    /** An installed app that opens [uri] with ACTION_VIEW. */
    fun installViewer(uri: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "Viewer" } })

    /** The Back key pressed and released, as the device delivers it. */
    fun pressBack(activity: Activity) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    /** What the WebView was last asked to show: a URL, or the HTML it was given. */
    fun webContent(activity: Activity): String? {
        val shadow = shadowOf(webView(activity))
        return shadow.lastLoadedUrl ?: shadow.lastLoadDataWithBaseURL?.data
    }

    /** The page load events the host's WebView gives once a page has loaded. */
    fun finishPageLoad(activity: Activity, url: String) {
        val web = webView(activity)
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        return when (view) {
            is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    fun dialogTexts(dialog: Dialog): List<String> = texts(dialog.window!!.decorView)

    fun findDialog(text: String): Dialog? = shownDialogs().lastOrNull { text in dialogTexts(it) }

    fun screenshot(view: View, file: File) {
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * The app's process-wide singletons outlive a Robolectric test; a new test starts a new process.
     * The app's start thread and the coroutines it launched end first, so that none of them builds a
     * singleton again on this test's files, to be used by the next test.
     */
    fun resetProcess() {
        Thread.getAllStackTraces().keys.filter { it.name == "InitThread" }.forEach { it.join() }
        val startScope = MyApplication::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(app) as CoroutineScope
        runBlocking { startScope.coroutineContext.job.children.forEach { it.join() } }
        NetworkManager.cleanup()
        listOf(DatabaseHelper::class.java to "instance", RatingDialogManager::class.java to "INSTANCE").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
