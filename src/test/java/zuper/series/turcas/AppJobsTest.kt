/*
 * Drives whole user journeys through the app under Robolectric. Each test launches from the
 * launcher or the main screen through AppDriver. It lets the main looper and the app's threads run
 * with the pump helpers, then checks what the screen, dialogs, WebView, preferences and the
 * dashboard server end up holding. Data comes from the shared dashboard server; serve and sample
 * edit its JSON before the app is launched. Checks wait with pumpUntil instead of asserting at
 * once, because loads, images and dialogs arrive asynchronously. pumpUntil returns false on
 * timeout, so the following lookup or assertion is what fails.
 */
package zuper.series.turcas

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.wortise.ads.banner.BannerAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.database.NotificationDao
import zuper.series.turcas.model.NotificationItem
import zuper.series.turcas.notifications.NotificationManager
import zuper.series.turcas.utils.SecurePreferences

/** One test a job of the app, started as its users start it: the launcher, the splash, then the main screen. */
class AppJobsTest : AppTest() {
    /**
     * Replaces the whole payload the server hands out, so call it before launching for the app to
     * read the edited copy.
     */
    private fun serve(data: JsonObject) = server.setData(data.toString())

    private fun icons(activity: Activity): RecyclerView = activity.findViewById(R.id.menuIconsRecycler)

    private fun icon(activity: Activity, name: String): View {
        val recycler = icons(activity)
        // The recycler binds its rows asynchronously, so this waits for an icon with this content
        // description. If the wait times out, first throws NoSuchElementException.
        AppDriver.pumpUntil { (0 until recycler.childCount).any { recycler.getChildAt(it).findViewById<View>(R.id.menuIcon).contentDescription == name } }
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<View>(R.id.menuIcon).contentDescription == name }
    }

    private fun mainScreen(): MainActivity {
        val main = AppDriver.launchMain()
        // launchMain returns as soon as the activity is built. The WebView gets its first URL or
        // HTML only after the app has its data, so this waits up to 20 s for it.
        AppDriver.pumpUntil { AppDriver.webContent(main) != null }
        return main
    }

    private fun acceptStartupMessage(dontShowAgain: Boolean = false) {
        // The startup message appears some time after the main screen starts. If it never shows,
        // findDialog returns null and the cast below fails the test.
        AppDriver.pumpUntil { AppDriver.findDialog("Gracias por instalar la aplicación.") != null }
        val dialog = AppDriver.findDialog("Gracias por instalar la aplicación.") as AlertDialog
        // The checkbox is set directly instead of clicked, so it ends at the requested value
        // whatever its initial state.
        dialog.findViewById<CheckBox>(R.id.dontShowAgainCheckbox)!!.isChecked = dontShowAgain
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.pump()
    }

    @Test
    fun splashShowsVersionChecksDashboardAndOpensMainWithFades() {
        val splash = AppDriver.launchSplash()
        AppDriver.pump()
        assertEquals("v1.0.0", splash.findViewById<TextView>(R.id.versionText).text.toString())
        assertEquals("Verificando actualizaciones...", splash.findViewById<TextView>(R.id.loadingText).text.toString())
        // followStartedActivity waits until the splash has called startActivity, then builds the
        // target itself, because Robolectric records started intents without creating their
        // activities.
        val next = AppDriver.followStartedActivity<Activity>()
        assertTrue(next is MainActivity)
        assertTrue(splash.isFinishing)
        // The shadow records the enter and exit animation ids the splash passed when it left.
        assertEquals(R.anim.fade_in, shadowOf(splash).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.fade_out, shadowOf(splash).pendingTransitionExitAnimationResourceId)
        // After the first run, the locally stored version is "2", the version this test expects
        // the served sample to carry.
        assertEquals("2", DatabaseHelper(splash).getCurrentVersion())
        // Started again, the unchanged version answers at once: only the splash's own floor holds it.
        val start = System.currentTimeMillis()
        AppDriver.launchSplash()
        assertTrue(AppDriver.followStartedActivity<Activity>() is MainActivity)
        assertTrue(System.currentTimeMillis() - start >= 1500)
    }

    @Test
    fun splashOfflineLoadsLocalResources() {
        // setNetwork(false) clears the active network info before launch, so the splash sees no
        // network from its first check.
        AppDriver.setNetwork(false)
        val splash = AppDriver.launchSplash()
        AppDriver.pump()
        assertEquals("Cargando recursos locales...", splash.findViewById<TextView>(R.id.loadingText).text.toString())
    }

    @Test
    fun mainSessionShowsAndReferencesLoadTheirSession() {
        val main = mainScreen()
        assertTrue(AppDriver.webContent(main)!!.contains("<h1>Series Turcas</h1>"))
        // The WebView client is called directly with a go: link, as a tap in the page would; the
        // app resolves the name estrenos to that session's page URL.
        shadowOf(AppDriver.webView(main)).webViewClient.shouldOverrideUrlLoading(AppDriver.webView(main), "go:estrenos")
        AppDriver.pumpUntil { shadowOf(AppDriver.webView(main)).lastLoadedUrl != null }
        assertEquals("https://panel.example/estrenos.html", shadowOf(AppDriver.webView(main)).lastLoadedUrl)
        // Rotated, the screen gets the session its view model kept, and starts without an error.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        AppDriver.pumpUntil { AppDriver.webContent(screen.get()) != null }
        screen.recreate()
        AppDriver.pumpUntil { AppDriver.webContent(screen.get()) != null }
        assertTrue(AppDriver.webContent(screen.get())!!.contains("<h1>Series Turcas</h1>"))
        assertNull(AppDriver.findDialog("Error de inicialización"))
    }

    @Test
    fun nothingStoredOffersSyncAndRetry() {
        // The sample without its sessions leaves the app with nothing to show, which brings up the
        // empty-content dialog.
        serve(sample { remove("sessions") })
        val main = mainScreen()
        AppDriver.pumpUntil { AppDriver.findDialog("Sin contenido") != null }
        val dialog = AppDriver.findDialog("Sin contenido") as AlertDialog
        assertEquals("Sincronizar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals("Reintentar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        // The panel gets its sessions; Sincronizar syncs them and shows the main session.
        server.setData(sample { addProperty("version", "3") }.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.pumpUntil { AppDriver.webContent(main)?.contains("<h1>Series Turcas</h1>") == true })
    }

    @Test
    fun topMenuShowsIconsWithErrorImageAndRunsActions() {
        serve(sample {
            getAsJsonArray("menu").add(JsonObject().apply {
                addProperty("id", 5); addProperty("type", "ICON"); addProperty("name", "Web")
                addProperty("imageUrl", "https://panel.example/img/web.png"); addProperty("actionType", "EXTERNAL")
                addProperty("actionValue", "example.org"); addProperty("position", 4); addProperty("isActive", true)
            })
        })
        val main = mainScreen()
        // The panel serves estrenos.png; web.png it doesn't hold, so that icon shows the error image.
        fun image(name: String) = icon(main, name).findViewById<android.widget.ImageView>(R.id.menuIcon)
            .also { view -> AppDriver.pumpUntil { view.drawable != null } }.drawable
        val served = image("Estrenos")
        assertTrue(served is android.graphics.drawable.BitmapDrawable)
        // createdFromResId separates a drawable decoded from the served bytes from the bundled
        // error drawable.
        assertNotEquals(R.drawable.ic_menu_error, shadowOf(served).createdFromResId)
        assertEquals(R.drawable.ic_menu_error, shadowOf(image("Web")).createdFromResId)
        icon(main, "Estrenos").performClick()
        AppDriver.pumpUntil { shadowOf(AppDriver.webView(main)).lastLoadedUrl != null }
        assertEquals("https://panel.example/estrenos.html", shadowOf(AppDriver.webView(main)).lastLoadedUrl)
        // Registers an app that answers ACTION_VIEW for this URL before the tap, so the intent has
        // a handler to resolve to.
        AppDriver.installViewer("https://example.org")
        icon(main, "Web").performClick()
        val external = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://example.org", external.dataString)
    }

    /** Robolectric draws no frames, so the drawer's slide is advanced as a frame's draw pass does. */
    private fun settled(drawer: DrawerLayout, open: Boolean) =
        AppDriver.pumpUntil(5000) { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.START) == open }

    @Test
    fun sidebarItemsOpenDialogOrLinkAndCloseDrawer() {
        val main = mainScreen()
        // The Menú icon opens the drawer, so the test waits until the slide settles open before
        // reading the sidebar.
        icon(main, "Menú").performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // settled pumps for at most 5 s, so a true result means the slide really finished rather
        // than only started.
        assertTrue(settled(drawer, open = true))
        val sidebar = main.findViewById<RecyclerView>(R.id.sidebarRecyclerView)
        // Waits for both sidebar rows to be bound. The test relies on the order: the first row
        // opens the about dialog and the second opens the site link.
        AppDriver.pumpUntil { sidebar.childCount == 2 }
        sidebar.getChildAt(0).performClick()
        AppDriver.pump()
        assertTrue(AppDriver.dialogTexts(AppDriver.findDialog("Series turcas con subtítulos en español.")!!).contains("Acerca de"))
        // Choosing an item also closes the drawer; this is checked after the dialog is already
        // showing.
        assertTrue(settled(drawer, open = false))
        sidebar.getChildAt(1).performClick()
        AppDriver.pumpUntil { shadowOf(AppDriver.webView(main)).lastLoadedUrl != null }
        assertEquals("https://panel.example/sitio.html", shadowOf(AppDriver.webView(main)).lastLoadedUrl)
        // Back closes an open drawer first.
        drawer.openDrawer(GravityCompat.START)
        assertTrue(settled(drawer, open = true))
        // The key events go through dispatchKeyEvent, the route a device uses, rather than a
        // direct onBackPressed call.
        AppDriver.pressBack(main)
        assertTrue(settled(drawer, open = false))
        assertFalse(main.isFinishing)
    }

    @Test
    fun pageLinksRouteByScheme() {
        val main = mainScreen()
        val web = AppDriver.webView(main)
        val client = shadowOf(web).webViewClient
        AppDriver.installViewer("tel:123")
        // true means the app handled the tel: link itself and started a viewer, instead of letting
        // the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"))
        assertEquals("tel:123", shadowOf(main).nextStartedActivity.dataString)
        // An https page while online is left to the WebView, so the client returns false.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://panel.example/otra.html"))
        AppDriver.setNetwork(false)
        // The same page offline is intercepted, and the app loads its own offline HTML with a
        // Reintentar button instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://panel.example/otra.html"))
        AppDriver.pump()
        assertTrue(AppDriver.webContent(main)!!.contains("Sin conexión a Internet"))
        assertTrue(AppDriver.webContent(main)!!.contains("Reintentar"))
    }

    @Test
    fun startupMessageShowsAndAceptarStoresChoice() {
        val prefs = AppDriver.app.getSharedPreferences("startup_message", Context.MODE_PRIVATE)
        // The journey runs twice, unchecked then checked, each time on a fresh main screen. The
        // second pass only works because accepting without the checkbox leaves the message to show
        // again.
        for (dontShowAgain in listOf(false, true)) {
            mainScreen()
            acceptStartupMessage(dontShowAgain)
            assertEquals(1, prefs.getInt("last_shown_message_id", 0))
            // The default passed is the opposite of the expected value, so the check fails if
            // dont_show_again_1 was never written for message id 1.
            assertEquals(dontShowAgain, prefs.getBoolean("dont_show_again_1", !dontShowAgain))
        }
    }

    @Test
    fun ratingPromptShowsAtFirstVisitAndOpensStore() {
        // show_first_at 1 makes the very first visit qualify, whereas RatingDialogConfig defaults
        // to 3.
        serve(sample { getAsJsonObject("rating").addProperty("show_first_at", 1) })
        val main = mainScreen()
        AppDriver.pumpUntil { AppDriver.findDialog("¿Te gusta la aplicación?") != null }
        val dialog = AppDriver.findDialog("¿Te gusta la aplicación?") as AlertDialog
        assertEquals("Valorar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.pump()
        // Earlier activity starts may still be queued, so started intents are drained until the
        // first ACTION_VIEW. If none is found, first throws.
        val store = generateSequence { shadowOf(AppDriver.app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("market://details?id=zuper.series.turcas", store.dataString)
        // Tapping Valorar stores has_rated, the flag the rating prompt reads back.
        assertTrue(main.getSharedPreferences("rating_dialog_prefs", Context.MODE_PRIVATE).getBoolean("has_rated", false))
    }

    @Test
    fun adsStartWithKeyShowBannerAndInterstitialEveryFrequency() {
        val main = mainScreen()
        val container = main.findViewById<FrameLayout>(R.id.bannerContainer)
        // The banner is a BannerAd view added inside bannerContainer; the wait ends once it
        // carries the text Anuncio.
        AppDriver.pumpUntil { container.childCount > 0 && (container.getChildAt(0) as? BannerAd)?.text == "Anuncio" }
        assertEquals("Anuncio", (container.getChildAt(0) as BannerAd).text.toString())
        // Two page loads, p0 and p1, stay under the interstitial frequency; the third, p2, reaches
        // it.
        repeat(2) { AppDriver.finishPageLoad(main, "https://panel.example/p$it.html") }
        // Half a second of real pumping gives a wrongly early interstitial time to appear before
        // its absence is asserted.
        AppDriver.pumpFor(500)
        assertNull(AppDriver.findDialog("Anuncio"))
        AppDriver.finishPageLoad(main, "https://panel.example/p2.html")
        AppDriver.pumpUntil { AppDriver.findDialog("Anuncio") != null }
        assertNotNull(AppDriver.findDialog("Anuncio"))
    }

    @Test
    fun pushTokenIsStoredEncryptedAndSentOnce() {
        val main = mainScreen()
        // The sent flag is stored as the string "true", not as a boolean.
        assertTrue(AppDriver.pumpUntil { SecurePreferences(main).getString("fcm_token_sent") == "true" })
        val token = server.postedTokens.single { it.has("token") }.get("token").asString
        val raw = main.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getString("fcm_token", null)
        // Decoding the raw preference as ISO-8859-1 maps each byte to one char, so the plain token
        // cannot hide inside the stored bytes.
        assertFalse(String(android.util.Base64.decode(raw, android.util.Base64.DEFAULT), Charsets.ISO_8859_1).contains(token))
        assertEquals(token, SecurePreferences(main).getString("fcm_token"))
        // The network coming back sends an unsent token, and this one is sent already.
        AppDriver.announceNetwork(true)
        AppDriver.pumpFor(1000)
        // postedTokens can also hold bodies without a token field, so only those with one are
        // counted.
        assertEquals(1, server.postedTokens.count { it.has("token") })
    }

    @Test
    fun pushTokenIsMarkedSentOnlyOnSuccessAndRetriedWhenTheNetworkReturns() {
        // Closing the server before launch makes the first token upload fail.
        server.close()
        val main = AppDriver.launchMain()
        AppDriver.pumpUntil { SecurePreferences(main).getString("fcm_token") != null }
        AppDriver.pumpFor(500)
        // A failed upload stores "false" explicitly, rather than leaving the key absent.
        assertEquals("false", SecurePreferences(main).getString("fcm_token_sent"))
        // A new server is started with the sample data; announceNetwork then plays the system
        // callback that makes the app retry.
        server = dashboard.DashboardServer.start(sample().toString())
        AppDriver.announceNetwork(true)
        assertTrue(AppDriver.pumpUntil { SecurePreferences(main).getString("fcm_token_sent") == "true" })
        // single also fails if the token was posted more than once.
        assertEquals(SecurePreferences(main).getString("fcm_token"), server.postedTokens.single { it.has("token") }.get("token").asString)
    }

    @Test
    fun notificationHistoryListsNewestFirstEscapedAndDeletes() {
        // Rows are written straight to the database before the app starts, with receivedAt 1000
        // and 2000, so their order can be checked in the page.
        val dao = NotificationDao(DatabaseHelper.getInstance(AppDriver.app).writableDatabase)
        dao.saveNotification(NotificationItem(title = "Antigua", message = "uno", url = null, receivedAt = 1000))
        dao.saveNotification(NotificationItem(title = "<b>Nueva</b>", message = "dos", url = null, receivedAt = 2000))
        val main = mainScreen()
        // Unread rows make the dot on the Notificaciones icon visible.
        assertTrue(AppDriver.pumpUntil { icon(main, "Notificaciones").findViewById<View>(R.id.notificationDot).visibility == View.VISIBLE })
        icon(main, "Notificaciones").performClick()
        assertTrue(AppDriver.pumpUntil { AppDriver.webContent(main)?.contains("Antigua") == true })
        val page = AppDriver.webContent(main)!!
        // The title's markup is escaped, so <b> shows as text instead of bold.
        assertTrue(page.contains("&lt;b&gt;Nueva&lt;/b&gt;"))
        // The newer row (2000) is listed above the older one (1000).
        assertTrue(page.indexOf("Nueva") < page.indexOf("Antigua"))
        // The offline and error pages keep their own interface for Reintentar and Volver.
        assertNotNull(shadowOf(AppDriver.webView(main)).getJavascriptInterface("androidInterface").javaClass.getMethod("retryConnection"))
        // The JavaScript interface is called from Kotlin, as the page's script would call it.
        val js = shadowOf(AppDriver.webView(main)).getJavascriptInterface("notificationsInterface") as NotificationManager.NotificationsJSInterface
        // getNotifications lists newest first, so last() is the row with receivedAt 1000.
        val oldest = dao.getNotifications().last().id
        js.deleteNotification(oldest)
        assertTrue(AppDriver.pumpUntil { AppDriver.webContent(main)?.contains("Antigua") == false })
        assertEquals(1, dao.getNotifications().size)
        // The unread check that follows the delete runs apart from the page; it ends before the next tap.
        AppDriver.pumpFor(500)
        js.clearAllNotifications()
        // Once the table is empty, the page is rebuilt with its empty-state text.
        assertTrue(AppDriver.pumpUntil { AppDriver.webContent(main)?.contains("No hay notificaciones") == true })
        assertTrue(dao.getNotifications().isEmpty())
        // The icons are bound again, so the dot is looked up anew each time.
        assertTrue(AppDriver.pumpUntil { icon(main, "Notificaciones").findViewById<View>(R.id.notificationDot).visibility == View.GONE })
    }

    @Test
    fun offlineFirstStartShowsNoConnectionUntilNetworkReturns() {
        AppDriver.setNetwork(false)
        AppDriver.launchSplash()
        // With no network and nothing stored, the splash still opens MainActivity, which then
        // finishes itself and starts NoConnectionActivity.
        val main = AppDriver.followStartedActivity<Activity>()!!
        AppDriver.pump()
        assertTrue(main.isFinishing)
        val noConnection = AppDriver.followStartedActivity<Activity>()
        assertTrue(noConnection is NoConnectionActivity)
        // setNetwork only changes what the state queries return; announceNetwork delivers the
        // system callback NoConnectionActivity listens for.
        AppDriver.setNetwork(true)
        AppDriver.announceNetwork(true)
        AppDriver.pump()
        // The callback posts to the UI thread, so the started intent is read only after a pump.
        assertEquals(MainActivity::class.java.name, shadowOf(noConnection).nextStartedActivity.component!!.className)
        assertTrue(noConnection!!.isFinishing)
    }

    @Test
    @Config(qualifiers = "w300dp-h300dp-mdpi")
    fun smallScreenShowsWearLayoutAndDialog() {
        val main = AppDriver.launchMain()
        AppDriver.pump()
        assertNull(main.findViewById<View>(R.id.webView))
        assertNotNull(AppDriver.findDialog("Dispositivo no compatible"))
        // btnExit finishes the activity, which the next assertion checks.
        main.findViewById<Button>(R.id.btnExit).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun networkReturnRunsPendingTasksAndReloadsErrorPage() {
        val main = mainScreen()
        AppDriver.setNetwork(false)
        // Loading a URL while offline shows the error page instead, and the URL is kept as a
        // pending task for when the network returns.
        main.webViewManager.loadUrl("https://panel.example/otra.html")
        AppDriver.pump()
        assertTrue(AppDriver.webContent(main)!!.contains("Sin conexión a Internet"))
        AppDriver.setNetwork(true)
        AppDriver.announceNetwork(true)
        // The reload happens asynchronously after the network callback, so the test waits for
        // lastLoadedUrl to become the pending URL.
        AppDriver.pumpUntil { shadowOf(AppDriver.webView(main)).lastLoadedUrl == "https://panel.example/otra.html" }
        assertEquals("https://panel.example/otra.html", shadowOf(AppDriver.webView(main)).lastLoadedUrl)
    }
}
