/*
 * Drives one app start under Robolectric, from the splash screen to the screen it hands over to,
 * and reports what each screen shows. The launch method decides from a system property whether to
 * run online or offline. It then follows the activities the splash starts through AppDriver,
 * pumping the main looper between steps. The show method reads the views and dialogs of a screen
 * once it has settled. The finally block closes the server and resets the process, so a later test
 * in the same JVM starts fresh.
 */
package zuper.series.turcas

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dashboard.DashboardServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way its host does (README: mvn -q test -Dtest=LaunchApp). Options:
 * -Ddashboard.data=FILE for other dashboard content, -Doffline=true for a device with no network.
 * Prints what each screen holds and saves a screenshot of each under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    private val screens = File("target/screens")

    @Test
    fun launch() {
        val offline = System.getProperty("offline") == "true"
        // With -Doffline=true no server is started, so server stays null and the token print and
        // close further down are skipped through the safe calls.
        val server = if (offline) null else DashboardServer.startWithDataFile()
        try {
            AppDriver.setNetwork(!offline)
            val splash = AppDriver.launchSplash()
            AppDriver.pump()
            show("Splash", splash)
            // The first activity the splash started; if it started none, the run stops here with
            // that message.
            var next = AppDriver.followStartedActivity<Activity>() ?: error("The splash opened nothing")
            AppDriver.pump()
            // MainActivity hands over to NoConnectionActivity when there is neither network nor content.
            if (next.isFinishing) next = AppDriver.followStartedActivity() ?: next
            // MainActivity gets more time than other screens: wait until its WebView has content,
            // report that page load as finished, then run two more seconds so menus and dialogs
            // can appear.
            if (next is MainActivity) {
                AppDriver.pumpUntil { AppDriver.webContent(next) != null }
                AppDriver.webContent(next)?.let { AppDriver.finishPageLoad(next, it) }
                AppDriver.pumpFor(2000)
            } else {
                AppDriver.pumpFor(500)
            }
            show(next.javaClass.simpleName, next)
            server?.postedTokens?.forEach { println("Token registrado en el panel: $it") }
        } finally {
            server?.close()
            AppDriver.resetProcess()
        }
    }

    private fun show(name: String, activity: Activity) {
        println("== $name")
        val root = activity.window.decorView
        if (activity is MainActivity) {
            println("WebView: ${AppDriver.webContent(activity)}")
            val icons = activity.findViewById<RecyclerView>(R.id.menuIconsRecycler)
            // Only the rows the RecyclerView has laid out are children, so this lists what is on
            // screen, not the whole adapter.
            println("Menú: " + (0 until icons.childCount).map { icons.getChildAt(it).findViewById<View>(R.id.menuIcon).contentDescription })
            println("Logo: " + (activity.findViewById<View>(R.id.menuLogo).hasOnClickListeners()))
            val sidebar = activity.findViewById<RecyclerView>(R.id.sidebarRecyclerView)
            println("Barra lateral: " + (0 until sidebar.childCount).flatMap { AppDriver.texts(sidebar.getChildAt(it)) })
        } else {
            println("Textos: " + AppDriver.texts(root))
        }
        // One file per screen under its own name, plus one per visible dialog, numbered by its
        // place in shownDialogs.
        AppDriver.screenshot(root, File(screens, "$name.png"))
        AppDriver.shownDialogs().forEachIndexed { i, dialog ->
            println("Diálogo: " + AppDriver.dialogTexts(dialog))
            AppDriver.screenshot(dialog.window!!.decorView, File(screens, "$name-dialog-$i.png"))
        }
    }
}
