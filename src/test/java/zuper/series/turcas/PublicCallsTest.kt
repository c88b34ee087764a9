package zuper.series.turcas

import android.app.AlarmManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.SyleLin.data.AppDatabase
import java.io.File
import java.security.Permission
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import zuper.series.turcas.ads.AdaptiveBannerManager
import zuper.series.turcas.database.AppRepository
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.database.NotificationDao
import zuper.series.turcas.model.NotificationItem
import zuper.series.turcas.model.SessionData
import zuper.series.turcas.rating.RatingDialogManager
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.services.NotificationHistoryService
import zuper.series.turcas.session.SessionManager
import zuper.series.turcas.update.UpdateManager
import zuper.series.turcas.utils.ErrorHandler
import zuper.series.turcas.utils.LogUtils
import zuper.series.turcas.utils.SecurePreferences
import zuper.series.turcas.utils.StrictModeConfig
import zuper.series.turcas.utils.ThirdPartyAdsSafetyWrapper

/** The public calls that nothing in the app calls yet: each works when called. */
class PublicCallsTest : AppTest() {
    /**
     * A getter, so each use reads AppDriver.app as it is at that moment rather than when the test
     * object was built.
     */
    private val context: Context get() = AppDriver.app

    @Test
    fun updateManagerComparesVersionsAsNumbersThenSyncsEverything() = runBlocking {
        val db = DatabaseHelper(context)
        val manager = UpdateManager(context, db, AdsConfigService(context))
        // One check against version 12 both reports the update and stores the main session, four
        // menu items, two sidebar items and the startup message.
        server.setData(sample { addProperty("version", "12") }.toString())
        assertEquals(UpdateManager.UpdateInfo(true, 12), manager.checkForUpdates())
        assertEquals("Inicio", db.getMainSession()?.name)
        assertEquals(4, db.getMenuItems().size)
        assertEquals(2, db.getSidebarItems().size)
        assertEquals("Bienvenido", db.getLatestStartupMessage()?.title)
        // Version 12 is now stored, so the same answer reports no update.
        assertFalse(manager.checkForUpdates().hasUpdate)
        // "9" sorts after "12" as text, but not as a number.
        server.setData(sample { addProperty("version", "9") }.toString())
        assertFalse(manager.checkForUpdates().hasUpdate)
        // A version that is not a number reports no update instead of failing the call.
        server.setData(sample { addProperty("version", "v13") }.toString())
        assertFalse(manager.checkForUpdates().hasUpdate)
    }

    @Test
    fun appRepositorySyncsSessionsCachesHtmlAndKeepsAdsConfig() = runBlocking {
        // MyApplication's start-up thread first stores the ads settings, under the panel's key.
        assertTrue(AppDriver.pumpUntil { context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("last_version", null) != null })
        assertEquals("demo-app-key", SecurePreferences(context).getString("wortise_key"))
        val repo = AppRepository(context)
        val db = DatabaseHelper(context)
        assertTrue(repo.syncSessions())
        // For a url-type session, content holds the page address that is taken from the panel.
        assertEquals("https://panel.example/estrenos.html", db.getSessionByReference("estrenos")?.content)
        assertEquals("inicio", db.getMainSession()?.reference)
        repo.clearOldCache()
        repo.saveHtmlCache("https://panel.example/a.html", "<p>a</p>")
        assertEquals("<p>a</p>", repo.getHtmlCache("https://panel.example/a.html"))
        // saveAdsConfig then overwrites what syncData stored. getAdsConfig returns a map keyed by
        // column names, with the frequency as an Int.
        assertTrue(repo.syncData(updateAds = true))
        repo.saveAdsConfig("admob-id", "otra", "b", "i", 4, false)
        val ads = repo.getAdsConfig()
        assertEquals("admob-id", ads["admob_app_id"])
        assertEquals("otra", ads["wortise_key"])
        assertEquals(4, ads["interstitial_frequency"])
        // A sessions array holding one empty object makes syncSessions report failure.
        server.setData(sample { add("sessions", com.google.gson.JsonArray().apply { add(com.google.gson.JsonObject()) }) }.toString())
        assertFalse(repo.syncSessions())
    }

    @Test
    fun appDatabaseKeepsConfigCacheTemplatesSessionsAndVersions() {
        val db = AppDatabase(context)
        // Two saves in a row: getConfig returns the newer version and its JSON as a pair.
        db.saveConfig("1", "{\"a\":1}")
        db.saveConfig("2", "{\"a\":2}")
        assertEquals("2" to "{\"a\":2}", db.getConfig())
        db.saveHtmlCache("u", "<p>1</p>")
        // Saving the same URL twice keeps only the newer HTML.
        db.saveHtmlCache("u", "<p>2</p>")
        assertEquals("<p>2</p>", db.getHtmlCache("u"))
        db.saveHtmlCache("viejo", "<p>v</p>")
        // Setting updated_at to 0 makes this entry older than the 60-second limit. Entry u was
        // written moments ago, so it survives.
        db.writableDatabase.update("html_cache", ContentValues().apply { put("updated_at", 0L) }, "url = ?", arrayOf("viejo"))
        db.clearOldCache(maxAgeMillis = 60_000)
        assertNull(db.getHtmlCache("viejo"))
        assertEquals("<p>2</p>", db.getHtmlCache("u"))
        db.savePlantilla("home", "https://panel.example/t.html")
        assertEquals("https://panel.example/t.html", db.getPlantillaUrl("home"))
        // Of the two sessions, only A is marked main, so getMainSession picks it while both stay
        // listed.
        db.saveSession(SessionData(type = "url", content = "https://a", reference = "a", name = "A", isMain = true))
        db.saveSession(SessionData(type = "html", content = "<p>b</p>", reference = "b", name = "B"))
        assertEquals("A", db.getMainSession()?.name)
        assertEquals("<p>b</p>", db.getSessionByReference("b")?.content)
        assertEquals(2, db.getAllSessions().size)
        db.clearSessions()
        assertTrue(db.getAllSessions().isEmpty())
        // getLastVersion returns the most recently saved version.
        db.saveVersion("1")
        db.saveVersion("2")
        assertEquals("2", db.getLastVersion())
    }

    @Test
    fun errorHandlerTellsOfPastCrashesSavesCrashSchedulesRestartAndStopsACrashLoop() {
        // The default handler and security manager are saved here so the finally block can restore
        // them.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val security = System.getSecurityManager()
        // checkExit throws so the handler's exit call cannot end the test JVM. The empty
        // checkPermission lets every other call through, including restoring the old manager.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // Too many crashes before this start: the activity in front tells of the recovery.
            val errors = File(context.filesDir, "error_logs").apply { mkdirs() }
            // A counter of 5 before init counts as too many crashes. After five seconds of looper
            // time the recovery dialog shows and the counter file is gone.
            File(errors, "crash_counter").writeText("5")
            Robolectric.buildActivity(NoConnectionActivity::class.java).setup()
            ErrorHandler.init(AppDriver.app, MainActivity::class.java)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertNotNull(AppDriver.findDialog("Recuperación de error"))
            assertFalse(File(errors, "crash_counter").exists())
            val alarms = context.getSystemService(AlarmManager::class.java)
            /** A crash; the restart it schedules, if any. */
            fun crash(): Intent? {
                // Cancelling any alarm left by an earlier crash means the alarm read afterwards
                // can only come from this crash.
                shadowOf(alarms).nextScheduledAlarm?.let { alarms.cancel(it.operation) }
                // runCatching absorbs the SecurityException raised by the exit check, and anything
                // else the handler throws.
                runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom")) }
                return shadowOf(alarms).nextScheduledAlarm?.let { shadowOf(it.operation).savedIntent }
            }
            // The counter was deleted above, so this crash starts it again at 1. It writes an
            // error_ log holding the message and schedules MainActivity with from_crash set.
            val restart = crash()!!
            assertTrue(errors.listFiles()!!.any { it.name.startsWith("error_") && it.readText().contains("boom") })
            assertEquals("1", File(errors, "crash_counter").readText())
            assertEquals(MainActivity::class.java.name, restart.component?.className)
            assertTrue(restart.getBooleanExtra("from_crash", false))
            // A fourth crash whose previous one was a day before is no loop: the app restarts.
            File(errors, "crash_counter").writeText("3")
            // last_crash holds epoch milliseconds as text. This value is 86,400,000 ms, one day,
            // in the past.
            File(errors, "last_crash").writeText("${System.currentTimeMillis() - 86_400_000}")
            assertNotNull(crash())
            // The fourth crash in a row under a minute apart ends the app without a restart.
            File(errors, "crash_counter").writeText("3")
            assertNull(crash())
            // Old logs: only the ten newest error files stay.
            repeat(13) { File(errors, "error_old$it.txt").apply { writeText("x"); setLastModified(1_000L * it) } }
            ErrorHandler.cleanupOldLogs()
            assertEquals(10, errors.listFiles { f -> f.name.startsWith("error_") }!!.size)
            assertFalse(File(errors, "error_old0.txt").exists())
        } finally {
            System.setSecurityManager(security)
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun securePreferencesRoundTripAndTamperedValue() {
        val prefs = SecurePreferences(context)
        prefs.saveString("clave", "valor secreto")
        prefs.saveInt("n", 42)
        prefs.saveBoolean("b", true)
        val again = SecurePreferences(context)
        assertEquals("valor secreto", again.getString("clave"))
        assertEquals(42, again.getInt("n"))
        assertTrue(again.getBoolean("b"))
        val raw = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
        // Only ciphertext is stored, Base64-encoded, under the same key name.
        assertFalse(raw.getString("clave", "")!!.contains("secreto"))
        val bytes = android.util.Base64.decode(raw.getString("clave", ""), android.util.Base64.DEFAULT)
        // Changing one byte of the stored value makes it fail to decrypt. getString then returns
        // the given default instead of throwing.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
        raw.edit().putString("clave", android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT)).commit()
        assertEquals("por defecto", again.getString("clave", "por defecto"))
        // The key is kept in the Keystore, not in the file beside the values.
        assertFalse(raw.contains("encryption_key"))
        // Values saved after clear() still decrypt in a later instance.
        prefs.clear()
        prefs.saveString("tras", "borrar")
        assertEquals("borrar", SecurePreferences(context).getString("tras"))
    }

    @Test
    fun securePreferencesMovesValuesFromAStoredKeyToTheKeystore() {
        // Writes a value the old way: the raw key in Base64 under encryption_key, and the value as
        // the IV followed by AES/GCM ciphertext.
        val key = ByteArray(32) { it.toByte() }
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"))
        // cipher.iv is the random IV chosen by init; putting it first matches the layout read
        // back.
        val encoded = cipher.iv + cipher.doFinal("antiguo".toByteArray())
        val raw = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE)
        raw.edit().putString("encryption_key", android.util.Base64.encodeToString(key, android.util.Base64.DEFAULT))
            .putString("clave", android.util.Base64.encodeToString(encoded, android.util.Base64.DEFAULT)).commit()
        assertEquals("antiguo", SecurePreferences(context).getString("clave"))
        // The first read decrypts with the stored key and removes encryption_key.
        assertFalse(raw.contains("encryption_key"))
        // A new instance, with encryption_key gone, still reads the same value.
        assertEquals("antiguo", SecurePreferences(context).getString("clave"))
    }

    @Test
    fun sessionManagerKeepsItsIdUntilCleared() {
        // The session id survives new instances. clearSession makes a new id and turns
        // notifications back on.
        val session = SessionManager(context)
        val id = session.getSessionId()
        session.setNotificationsEnabled(false)
        assertEquals(id, SessionManager(context).getSessionId())
        assertFalse(SessionManager(context).areNotificationsEnabled())
        session.clearSession()
        assertNotEquals(id, session.getSessionId())
        assertTrue(session.areNotificationsEnabled())
    }

    @Test
    fun strictModeConfigRelaxesNetworkForLibrariesOnly() {
        // Reads the current thread policy's mask out of its toString output. Bit 1 shl 2, named
        // detectNetwork here, is checked on and then off.
        fun mask() = Regex("mask=(-?\\d+)").find(StrictMode.getThreadPolicy().toString())!!.groupValues[1].toInt()
        val detectNetwork = 1 shl 2
        val policy = StrictMode.getThreadPolicy()
        try {
            StrictModeConfig.setupForNormalOperation()
            assertTrue(mask() and detectNetwork != 0)
            StrictModeConfig.setupForThirdPartyLibraries()
            assertTrue(mask() and detectNetwork == 0)
        } finally {
            // Restores the policy held before the test, since both setup calls change the policy
            // of the running thread.
            StrictMode.setThreadPolicy(policy)
        }
    }

    @Test
    fun logUtilsLogsAdErrorsOnlyInDebug() {
        // Debug mode is global state, so the test ends by setting it back to false.
        LogUtils.setDebugMode(false)
        LogUtils.logAdError("Ads", "sin relleno")
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty())
        LogUtils.setDebugMode(true)
        LogUtils.logAdError("Ads", "sin relleno")
        // single() also fails if the debug call logged more than one entry for the tag.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("Ads").single().type)
        LogUtils.setDebugMode(false)
    }

    @Test
    fun adsSafetyWrapperPrefersALiveActivity() {
        // The finishing activity is created first and the live one second. executeAdOperation,
        // given the finishing one, hands the operation the live one instead.
        val finishing = Robolectric.buildActivity(NoConnectionActivity::class.java).setup().get()
        finishing.finish()
        val live = Robolectric.buildActivity(NoConnectionActivity::class.java).setup().get()
        var used: Context? = null
        ThirdPartyAdsSafetyWrapper.executeAdOperation(finishing, { used = it })
        assertSame(live, used)
        assertSame(live, ThirdPartyAdsSafetyWrapper.getSafeAdContext(context))
        var error: Exception? = null
        // The third argument receives the exception the operation throws, rather than letting it
        // reach the test.
        ThirdPartyAdsSafetyWrapper.executeAdOperation(live, { throw IllegalStateException("x") }, { error = it })
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun adaptiveBannerRetriesThreeTimesThenHidesItsContainer() {
        val activity = Robolectric.buildActivity(NoConnectionActivity::class.java).setup().get()
        val failing = FrameLayout(activity)
        // An empty banner id fails: four load errors are logged, the first try and three retries,
        // and the container is hidden.
        AdaptiveBannerManager(activity, "", failing).initialize()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, failing.visibility)
        assertEquals(4, ShadowLog.getLogsForTag("AdaptiveBannerManager").count { it.msg.startsWith("Error cargando banner") })
        val loading = FrameLayout(activity).apply { visibility = View.GONE }
        // A banner id loads: the hidden container becomes visible and holds one child view.
        AdaptiveBannerManager(activity, "banner-1", loading).initialize()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(1, loading.childCount)
    }

    @Test
    fun notificationHistoryMarksOneAsRead() = runBlocking {
        // Two unread notifications; hasUnreadNotifications stays true until both are marked read.
        val dao = NotificationDao(DatabaseHelper.getInstance(context).writableDatabase)
        repeat(2) { dao.saveNotification(NotificationItem(title = "t$it", message = "m", url = null)) }
        val service = NotificationHistoryService(context)
        val (first, second) = dao.getNotifications()
        service.markAsRead(first.id)
        assertTrue(service.hasUnreadNotifications())
        service.markAsRead(second.id)
        assertFalse(service.hasUnreadNotifications())
    }

    @Test
    fun ratingDialogShowsNowAndCountersReset() {
        val activity = Robolectric.buildActivity(NoConnectionActivity::class.java).setup().get()
        val manager = RatingDialogManager(activity)
        // showDialogNow shows the dialog at once, whatever the visit counters say.
        manager.showDialogNow()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(AppDriver.findDialog("Valora nuestra app"))
        val prefs = activity.getSharedPreferences("rating_dialog_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("visit_count", 7).putBoolean("has_rated", true).commit()
        // resetCounters sets visit_count back to 0 and has_rated back to false, overwriting the
        // values written just before.
        manager.resetCounters()
        assertEquals(0, prefs.getInt("visit_count", -1))
        assertFalse(prefs.getBoolean("has_rated", true))
    }
}
