/*
 * Checks the rules and error paths of panel syncing, menus, local storage, the rating dialog, ads
 * and WebView link handling. Each test starts from AppTest's sample content and then edits it with
 * server.setData, closes the server to make requests fail, or switches the network with
 * AppDriver.setNetwork. The main looper is then pumped until asynchronous work has run, before any
 * assertion. MainActivity or NoConnectionActivity serve as hosts where a test needs views or
 * dialogs.
 */
package zuper.series.turcas

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import zuper.series.turcas.ads.AdsManager
import zuper.series.turcas.ads.Wortise
import zuper.series.turcas.dashboard.DashboardSync
import zuper.series.turcas.database.AdsConfigDao
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.menu.MenuService
import zuper.series.turcas.model.AdsConfig
import zuper.series.turcas.model.MenuItem
import zuper.series.turcas.model.SessionData
import zuper.series.turcas.model.StartupMessage
import zuper.series.turcas.rating.RatingDialogConfig
import zuper.series.turcas.rating.RatingDialogManager
import zuper.series.turcas.rating.RatingDialogService
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.utils.NetworkManager

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTest() {
    private val context: Context get() = AppDriver.app

    @Test
    fun newDashboardVersionStoresEverythingAndAnUnchangedOneNothing() = runBlocking {
        // Nothing is stored yet, so the sample's version 2 is new. One check then writes sessions,
        // menu, sidebar, startup message, ads key and rating config.
        val update = DashboardSync(context).checkForUpdates()
        assertTrue(update.hasUpdate)
        assertEquals("2", update.newVersion)
        val db = DatabaseHelper(context)
        assertEquals("Inicio", db.getMainSession()?.name)
        assertEquals(4, db.getMenuItems().size)
        assertEquals(listOf("Acerca de", "Sitio web"), db.getSidebarItems().map { it.title })
        assertEquals(1, db.getLatestStartupMessage()?.id)
        assertEquals("demo-app-key", AdsConfigDao(db.writableDatabase).getConfig()?.appKey)
        assertEquals("Valorar", RatingDialogService(context).getConfig().positiveButton)
        // Same version, but an empty sidebar and no startup message: no update is reported and the
        // stored sidebar and message stay as they were.
        server.setData(sample { add("sidebar", JsonArray()); remove("startup_message") }.toString())
        assertFalse(DashboardSync(context).checkForUpdates().hasUpdate)
        assertEquals(2, db.getSidebarItems().size)
        assertEquals(1, db.getLatestStartupMessage()?.id)
    }

    @Test
    fun failedSessionsFetchLeavesTheNewVersionToSyncAgain() = runBlocking {
        // The panel's sessions can't be read at several starts in a row: version 3 is not stored,
        // so once they can be, the check syncs it.
        server.setData(sample { addProperty("version", "3"); getAsJsonArray("sessions")[0].asJsonObject.remove("content") }.toString())
        repeat(6) { assertTrue(DashboardSync(context).checkForUpdates().hasUpdate) }
        // Six failed tries leave no main session behind.
        assertNull(DatabaseHelper(context).getMainSession())
        server.setData(sample { addProperty("version", "3") }.toString())
        assertTrue(DashboardSync(context).checkForUpdates().hasUpdate)
        assertEquals("Inicio", DatabaseHelper(context).getMainSession()?.name)
        assertEquals("3", DatabaseHelper(context).getSavedVersion())
    }

    @Test
    fun failedOrMalformedVersionAnswerStoresNothing() = runBlocking {
        // Without a version field, and then with the server closed, no update is reported and no
        // sessions are stored.
        server.setData(sample { remove("version") }.toString())
        assertFalse(DashboardSync(context).checkForUpdates().hasUpdate)
        server.close()
        assertFalse(DashboardSync(context).checkForUpdates().hasUpdate)
        assertNull(DatabaseHelper(context).getMainSession())
    }

    @Test
    fun menuServiceUsesLocalItemsUnlessForcedOrEmpty() = runBlocking {
        val menu = MenuService(context)
        // The local tables are empty at first, so these calls fetch from the panel: four menu
        // items and two sidebar items.
        assertEquals(4, menu.getMenuItems().size)
        assertEquals(2, menu.getSidebarItems().size)
        server.setData(sample {
            add("menu", JsonArray().apply { add(getAsJsonArray("menu")[1]) })
            add("sidebar", JsonArray().apply { add(getAsJsonArray("sidebar")[0]) })
        }.toString())
        // The panel now has one item of each, but without forceUpdate the stored four are
        // returned.
        assertEquals(4, menu.getMenuItems().size)
        assertEquals(listOf("Estrenos"), menu.getMenuItems(forceUpdate = true).map { it.name })
        assertEquals(2, menu.getSidebarItems().size)
        assertEquals(1, menu.getSidebarItems(forceUpdate = true).size)
        // Offline, a forced update cannot fetch the sample's four items again and returns the one
        // item stored last.
        AppDriver.setNetwork(false)
        server.setData(sample().toString())
        assertEquals(1, menu.getMenuItems(forceUpdate = true).size)
        AppDriver.setNetwork(true)
        // With the server closed the forced sidebar update fails too and the stored single item is
        // kept.
        server.close()
        assertEquals(1, menu.getSidebarItems(forceUpdate = true).size)
    }

    @Test
    fun refreshingTheMenusAsksThePanelForMenuAndSidebar() {
        val main = AppDriver.launchMain()
        val icons = main.findViewById<RecyclerView>(R.id.menuIconsRecycler)
        val sidebar = main.findViewById<RecyclerView>(R.id.sidebarRecyclerView)
        // With the sample data the screen settles at three icons and two sidebar entries.
        assertTrue(AppDriver.pumpUntil { icons.adapter?.itemCount == 3 && sidebar.adapter?.itemCount == 2 })
        server.setData(sample {
            add("menu", JsonArray().apply { add(getAsJsonArray("menu")[1]) })
            add("sidebar", JsonArray().apply { add(getAsJsonArray("sidebar")[0]) })
        }.toString())
        // refreshMenus fetches both lists again, and both adapters shrink to the panel's single
        // entries.
        main.menuManager.refreshMenus()
        assertTrue(AppDriver.pumpUntil { icons.adapter?.itemCount == 1 && sidebar.adapter?.itemCount == 1 })
    }

    @Test
    fun databaseHelperKeepsOneMainSessionExpiresCacheAndTrimsVersions() {
        val db = DatabaseHelper(context)
        db.saveMainSession(SessionData(type = "url", content = "https://a", reference = "a", name = "A", isMain = true))
        // A second main session replaces the first, so A cannot be found by its reference either.
        db.saveMainSession(SessionData(type = "html", content = "<p>b</p>", reference = "b", name = "B", isMain = true))
        assertEquals("B", db.getMainSession()?.name)
        assertNull(db.getSessionByReference("a"))
        db.cleanOldData()
        // An expiration of -1 makes the entry already expired; the default one is still readable.
        db.setCache("viejo", "x", expirationTime = -1)
        db.setCache("nuevo", "y")
        assertNull(db.getCache("viejo"))
        assertEquals("y", db.getCache("nuevo"))
        (1..7).forEach { db.saveVersion("$it") }
        db.cleanOldData()
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM versions", null).use { it.moveToFirst(); assertEquals(5, it.getInt(0)) }
        assertEquals("7", db.getCurrentVersion())
        db.saveStartupMessage(StartupMessage(1, "uno", "m"))
        // Message 3 has the highest id but is inactive, so the latest active message is 2.
        db.saveStartupMessage(StartupMessage(3, "tres", "m", active = false))
        db.saveStartupMessage(StartupMessage(2, "dos", "m"))
        assertEquals(2, db.getLatestStartupMessage()?.id)
    }

    @Test
    fun ratingDialogShowsFirstThenPeriodicallyUpToItsMaximum() {
        // First at the second visit, then every two visits, at most twice. Over visits 1 to 7 that
        // gives 2 and 4; by visit 6 the maximum is reached.
        RatingDialogService(context).saveConfig(RatingDialogConfig(showFirstAt = 2, showAgainEvery = 2, maxTimes = 2))
        val activity = Robolectric.buildActivity(NoConnectionActivity::class.java).setup().get()
        val manager = RatingDialogManager(activity)
        manager.initialize()
        val shownAt = mutableListOf<Int>()
        for (visit in 1..7) {
            if (visit > 1) manager.incrementVisitCount()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = AppDriver.findDialog("Valora nuestra app")
            // Dismissing it means the next findDialog cannot find a dialog left from an earlier
            // visit.
            if (dialog != null) { shownAt += visit; dialog.dismiss() }
        }
        assertEquals(listOf(2, 4), shownAt)
    }

    @Test
    fun sharedRatingManagerHoldsNoActivityAndCountsOnlyAShownDialog() {
        RatingDialogService(context).saveConfig(RatingDialogConfig(showFirstAt = 1, showAgainEvery = 2, maxTimes = 2))
        val activity = Robolectric.buildActivity(NoConnectionActivity::class.java).setup().get()
        val shared = RatingDialogManager.getInstance(activity)
        // The instance from getInstance does not count the activity it was given as a valid
        // context.
        assertFalse(shared.isContextValid())
        val prefs = context.getSharedPreferences("rating_dialog_prefs", Context.MODE_PRIVATE)
        shared.initialize()
        // Its initialize still counts the visit but shows nothing, so times_shown stays 0.
        assertTrue(AppDriver.pumpUntil { prefs.getInt("visit_count", 0) == 1 })
        assertNull(AppDriver.findDialog("Valora nuestra app"))
        assertEquals(0, prefs.getInt("times_shown", 0))
        // The screen's own manager shows it at the next visit, and that show is counted.
        RatingDialogManager(activity).initialize()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(AppDriver.findDialog("Valora nuestra app"))
        assertEquals(1, prefs.getInt("times_shown", 0))
    }

    @Test
    fun adsDropAPendingStartAndLoadANewInterstitialAfterAFailedOne() = runBlocking {
        // Stores the panel's ads config first, so the ads code below has keys to read.
        DashboardSync(context).checkForUpdates()
        // Offline at its start, the screen's own ads stay off; the network is back for these.
        AppDriver.setNetwork(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppDriver.pumpUntil { AppDriver.webContent(main) != null }
        AppDriver.setNetwork(true)
        val looper = shadowOf(Looper.getMainLooper())
        val container = main.findViewById<FrameLayout>(R.id.bannerContainer)
        // Cleaned up before its SDK callback, a start adds no banner and stays off.
        val ads = AdsManager(main, AdsConfigService(main), NetworkManager.getInstance(main), main.lifecycleScope)
        ads.initialize()
        // Runs one main-looper task at a time, up to 20, so cleanup comes right after
        // initialization but before the SDK callback has run.
        repeat(20) { if (!ads.isInitialized()) looper.runOneTask() }
        assertTrue(ads.isInitialized())
        ads.cleanup()
        looper.idle()
        assertEquals(0, container.childCount)
        assertFalse(ads.isEnabled())
        // An interstitial that did not load is replaced by a new one at the next call.
        val dao = AdsConfigDao(DatabaseHelper(context).writableDatabase)
        // An empty interstitial id: after 1.1 seconds no ad dialog has appeared.
        dao.saveConfig(AdsConfig("demo-app-key", "demo-banner", "", 3, false))
        val wortise = Wortise(main)
        wortise.showInterstitial()
        looper.idleFor(Duration.ofMillis(1100))
        assertNull(AppDriver.findDialog("Anuncio"))
        Thread.sleep(5)
        // With an interstitial id stored, the next showInterstitial loads a new ad and shows it.
        dao.saveConfig(AdsConfig("demo-app-key", "demo-banner", "demo-interstitial", 3, false))
        wortise.showInterstitial()
        looper.idleFor(Duration.ofMillis(1100))
        assertNotNull(AppDriver.findDialog("Anuncio"))
    }

    @Test
    fun adsConfigTestModeStoresEmptyKeyAndOfflineFirstRunStoresDefaults() = runBlocking {
        // With test_mode on, the stored app key is empty and testMode is true.
        server.setData(sample { getAsJsonObject("ads").addProperty("test_mode", true) }.toString())
        val service = AdsConfigService(context)
        assertTrue(service.updateFromServer())
        assertEquals("", service.getConfig().appKey)
        assertTrue(service.getConfig().testMode)
        // Offline, with both the preferences and the table emptied, getConfig falls back to
        // test_app_key and also writes it to the table.
        AppDriver.setNetwork(false)
        context.getSharedPreferences("ads_config_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        DatabaseHelper(context).writableDatabase.delete("ads_config", null, null)
        assertEquals("test_app_key", AdsConfigService(context).getConfig().appKey)
        assertEquals("test_app_key", AdsConfigDao(DatabaseHelper(context).writableDatabase).getConfig()?.appKey)
    }

    @Test
    fun pageLinksRouteOutsideOrToTheOfflineAndErrorPages() {
        val main = AppDriver.launchMain()
        AppDriver.pumpUntil { AppDriver.webContent(main) != null }
        val web = AppDriver.webView(main)
        val client = shadowOf(web).webViewClient
        // Installs an app that handles this address, so starting a view intent for it can succeed.
        AppDriver.installViewer("https://example.org")
        // A link with the f: prefix is taken over by the app and opened outside the WebView, with
        // the prefix removed.
        assertTrue(client.shouldOverrideUrlLoading(web, "f:https://example.org"))
        assertEquals("https://example.org", shadowOf(main).nextStartedActivity.dataString)
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A 404 loads the not-available page; the 503 below loads the server-problem page.
        client.onReceivedHttpError(web, request("https://panel.example/x"), WebResourceResponse("text/html", "UTF-8", 404, "No", emptyMap(), null))
        assertTrue(AppDriver.webContent(main)!!.contains("El contenido solicitado no se encuentra disponible."))
        client.onReceivedHttpError(web, request("https://panel.example/y"), WebResourceResponse("text/html", "UTF-8", 503, "No", emptyMap(), null))
        assertTrue(AppDriver.webContent(main)!!.contains("Hay un problema con el servidor"))
        AppDriver.setNetwork(false)
        // Blanks the page so the next content check sees only what the client loads afterwards.
        web.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null)
        // Offline, both the prefixed link and the market link are taken over and load the offline
        // page instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "f:https://example.org"))
        assertTrue(AppDriver.webContent(main)!!.contains("Sin conexión a Internet"))
        web.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null)
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"))
        assertTrue(AppDriver.webContent(main)!!.contains("Sin conexión a Internet"))
    }

    @Test
    fun externalUrlsAreFormattedAndBackStepsThroughHistoryFirst() {
        val main = AppDriver.launchMain()
        AppDriver.pumpUntil { AppDriver.webContent(main) != null }
        // Builds an EXTERNAL menu item whose action value is the given URL.
        fun external(value: String) = main.handleMenuAction(MenuItem(9, MenuItem.MenuType.ICON, "x", "", MenuItem.ActionType.EXTERNAL, value))
        // A blank value gives the invalid-URL dialog. A market URL with a handler starts it, and
        // geo:0,0 without one gives the no-app dialog.
        external(" ")
        AppDriver.pump()
        assertNotNull(AppDriver.findDialog("La URL proporcionada no es válida"))
        AppDriver.installViewer("market://details?id=zuper.series.turcas")
        external("market://details?id=zuper.series.turcas")
        assertEquals("market://details?id=zuper.series.turcas", shadowOf(main).nextStartedActivity.dataString)
        external("geo:0,0")
        AppDriver.pump()
        assertNotNull(AppDriver.findDialog("No se encontró una aplicación para abrir esta URL"))
        // A REFERENCE item naming a reference with no stored content gives a dialog naming that
        // reference.
        main.handleMenuAction(MenuItem(9, MenuItem.MenuType.ICON, "x", "", MenuItem.ActionType.REFERENCE, "nada"))
        AppDriver.pumpUntil { AppDriver.findDialog("No se encontró contenido para la referencia: nada") != null }
        assertNotNull(AppDriver.findDialog("No se encontró contenido para la referencia: nada"))
        val web = shadowOf(AppDriver.webView(main))
        // With two history entries, back goes back once in the WebView and the activity keeps
        // running.
        web.pushEntryToHistory("https://panel.example/a.html")
        web.pushEntryToHistory("https://panel.example/b.html")
        AppDriver.pressBack(main)
        assertEquals(1, web.goBackInvocations)
        assertFalse(main.isFinishing)
    }

    @Test
    fun pendingStartupTasksRunWhenTheNetworkComesBack() {
        AppDriver.setNetwork(false)
        // Offline for 2.5 seconds of looper time, no token carrying app_name reaches the panel.
        AppDriver.pumpFor(2500)
        assertTrue(server.postedTokens.none { it.has("app_name") })
        AppDriver.setNetwork(true)
        // Turning the network on is not enough; announceNetwork delivers the change event that
        // runs the pending start-up tasks.
        AppDriver.announceNetwork(true)
        AppDriver.pumpUntil { server.postedTokens.any { it.has("app_name") } }
        // single() fails if the pending task posted the token more than once.
        assertEquals("zuper.series.turcas", server.postedTokens.single { it.has("app_name") }.get("package_name").asString)
    }
}
