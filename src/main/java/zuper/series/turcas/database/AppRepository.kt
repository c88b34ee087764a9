/*
 * Keeps the app's local data in step with a backend and exposes it through one class that shares a
 * single DatabaseHelper instance and a SecurePreferences store. syncSessions downloads a JSON
 * session list, turns each entry into SessionData and writes it through DatabaseHelper. syncData
 * runs the dashboard, startup-message and optional ads updates in turn and reports a combined
 * result. The ads settings live in prefs through saveAdsConfig. Until that has run, getAdsConfig
 * falls back to the DAO row. Every suspend method moves its work onto Dispatchers.IO, so callers
 * may invoke them from the main thread.
 */
package zuper.series.turcas.database

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import zuper.series.turcas.dashboard.DashboardSync
import zuper.series.turcas.model.AdsConfig
import zuper.series.turcas.model.SessionData
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.utils.NetworkManager
import zuper.series.turcas.utils.SecurePreferences

class AppRepository(private val context: Context) {
    private val dbHelper = DatabaseHelper.getInstance(context)
    /**
     * The DAO gets dbHelper's writableDatabase once, when the repository is built, and keeps that
     * handle for its lifetime.
     */
    private val adsConfigDao: AdsConfigDao = AdsConfigDao(dbHelper.writableDatabase)
    /**
     * Each repository instance builds its own client, so a call can wait up to 30 seconds to
     * connect and another 30 seconds between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val prefs = SecurePreferences(context)
    private val networkManager = NetworkManager.getInstance(context)
    private val dashboardSync = DashboardSync(context)
    private val adsConfigService = AdsConfigService(context)

    /**
     * Returns true only when the HTTP call succeeds, the body's "success" is true, and every
     * session plus "current_version" parses. Any thrown exception yields false, including a
     * network failure or a missing JSON key.
     */
    suspend fun syncSessions(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d("AppRepository", "Iniciando sincronización de sesiones")
            val url = "https://backend.example/dashboard/api/sessions_api.php?action=get_sessions"
            Log.d("AppRepository", "URL: $url")
            
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                Log.d("AppRepository", "Código de respuesta: ${response.code}")
                Log.d("AppRepository", "Respuesta: $responseBody")
                
                if (response.isSuccessful) {
                    // A null body becomes "", which makes the JSONObject constructor throw. The
                    // outer catch turns that into false.
                    val jsonResponse = JSONObject(responseBody ?: "")
                    if (jsonResponse.getBoolean("success")) {
                        val data = jsonResponse.getJSONObject("data")
                        val sessions = data.getJSONArray("sessions")
                        val sessionsList = mutableListOf<SessionData>()

                        for (i in 0 until sessions.length()) {
                            val session = sessions.getJSONObject(i)
                            // A missing field in any entry throws and aborts the whole sync. Main
                            // sessions already seen stay saved, but updateSessions never runs.
                            val sessionData = SessionData(
                                name = session.getString("name"),
                                type = session.getString("type"),
                                content = session.getString("content"),
                                reference = session.getString("reference"),
                                isMain = session.getString("is_main") == "1"
                            )
                            sessionsList.add(sessionData)
                            
                            // Si es la sesión principal, la guardamos por separado
                            if (sessionData.isMain) {
                                // A main session is saved as soon as its entry is read. If several
                                // entries are marked main, each one is saved in list order.
                                dbHelper.saveMainSession(sessionData)
                            }
                        }

                        // Guardamos todas las sesiones
                        dbHelper.updateSessions(data.getString("current_version"), sessionsList)
                        // This is the only path that returns true.
                        return@use true
                    }
                } else {
                    Log.e("AppRepository", "Error en la respuesta: ${response.code}")
                    Log.e("AppRepository", "Cuerpo del error: $responseBody")
                    return@use false
                }
                // Reached when the HTTP call succeeded but the body's "success" was false.
                return@use false
            }
        } catch (e: Exception) {
            Log.e("AppRepository", "Error sincronizando sesiones", e)
            return@withContext false
        }
    }

    /**
     * These three cache methods only move the DatabaseHelper call off the caller's thread and add
     * no logic of their own.
     */
    suspend fun saveHtmlCache(url: String, html: String): Unit = withContext(Dispatchers.IO) {
        dbHelper.setCache(url, html)
    }

    suspend fun getHtmlCache(url: String): String? = withContext(Dispatchers.IO) {
        dbHelper.getCache(url)
    }

    suspend fun clearOldCache(): Unit = withContext(Dispatchers.IO) {
        dbHelper.cleanOldData()
    }

    // Métodos de configuración de anuncios
    fun saveAdsConfig(
        admobAppId: String,
        wortiseKey: String,
        bannerId: String,
        interstitialId: String,
        interstitialFrequency: Int,
        testMode: Boolean
    ) {
        // Each key is written separately. getAdsConfig uses the presence of "wortise_key" alone to
        // decide that prefs hold a config.
        prefs.saveString("admob_app_id", admobAppId)
        prefs.saveString("wortise_key", wortiseKey)
        prefs.saveString("banner_id", bannerId)
        prefs.saveString("interstitial_id", interstitialId)
        prefs.saveInt("interstitial_frequency", interstitialFrequency)
        prefs.saveBoolean("ads_test_mode", testMode)
    }

    /**
     * Returns what saveAdsConfig stored in prefs; before any save, the DAO row's values. Throws
     * IllegalStateException when neither holds a config.
     */
    fun getAdsConfig(): Map<String, Any> {
        // Only "wortise_key" picks the source. Once it exists, missing prefs fall back to their
        // defaults: "" for the ids and 3 for the frequency. The DAO is then never read.
        val savedKey = prefs.getString("wortise_key")
        val config = if (savedKey != null) AdsConfig(
            appKey = savedKey,
            bannerId = prefs.getString("banner_id", "")!!,
            interstitialId = prefs.getString("interstitial_id", "")!!,
            interstitialFrequency = prefs.getInt("interstitial_frequency", 3),
            testMode = prefs.getBoolean("ads_test_mode")
        ) else adsConfigDao.getConfig()
            ?: throw IllegalStateException("No hay configuración de anuncios disponible")
        
        // "admob_app_id" always comes from prefs, even when the rest comes from the DAO row. The
        // test flag is exposed as "test_mode", not under its pref key "ads_test_mode". Values are
        // typed Any, so callers must cast them.
        return mapOf(
            "admob_app_id" to prefs.getString("admob_app_id", "")!!,
            "wortise_key" to config.appKey,
            "banner_id" to config.bannerId,
            "interstitial_id" to config.interstitialId,
            "interstitial_frequency" to config.interstitialFrequency,
            "test_mode" to config.testMode
        )
    }

    /**
     * Each step has its own try, so one failure does not stop the next. The result is true only if
     * every step that ran succeeded. For example, if the menu step throws, the startup message is
     * still fetched and saved, but the result is false.
     */
    suspend fun syncData(updateAds: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        try {
            // When offline, nothing is fetched and false is returned.
            if (!networkManager.isNetworkAvailable()) {
                Log.d("AppRepository", "No hay conexión a internet, omitiendo sincronización")
                return@withContext false
            }

            var success = true

            // Sincronizar menús
            try {
                // Menu and sidebar items are only counted and logged here; this method does not
                // store them.
                val menuItems = dashboardSync.getMenuItems()
                if (menuItems.isNotEmpty()) {
                    Log.d("AppRepository", "Menús sincronizados: ${menuItems.size} items")
                }
            } catch (e: Exception) {
                Log.e("AppRepository", "Error sincronizando menús", e)
                success = false
            }

            // Sincronizar sidebar
            try {
                val sidebarItems = dashboardSync.getSidebarItems()
                if (sidebarItems.isNotEmpty()) {
                    Log.d("AppRepository", "Sidebar sincronizado: ${sidebarItems.size} items")
                }
            } catch (e: Exception) {
                Log.e("AppRepository", "Error sincronizando sidebar", e)
                success = false
            }

            // Sincronizar mensaje de inicio
            try {
                val startupMessage = dashboardSync.getStartupMessage()
                if (startupMessage != null) {
                    Log.d("AppRepository", "Mensaje de inicio sincronizado: ${startupMessage.title}")
                    // The startup message is stored only when the server returns one. A null
                    // message leaves the saved one untouched and still counts as success.
                    dbHelper.saveStartupMessage(startupMessage)
                }
            } catch (e: Exception) {
                Log.e("AppRepository", "Error sincronizando mensaje de inicio", e)
                success = false
            }

            // Solo sincronizar configuración de anuncios si updateAds es true
            if (updateAds) {
                Log.d("AppRepository", "Actualizando configuración de anuncios desde el servidor...")
                try {
                    // A false return from updateFromServer counts as a failure, just like a thrown
                    // exception.
                    val adsUpdated = adsConfigService.updateFromServer()
                    if (adsUpdated) {
                        Log.d("AppRepository", "Configuración de anuncios actualizada correctamente")
                    } else {
                        Log.d("AppRepository", "No se pudo actualizar la configuración de anuncios")
                        success = false
                    }
                } catch (e: Exception) {
                    Log.e("AppRepository", "Error actualizando configuración de anuncios", e)
                    success = false
                }
            } else {
                Log.d("AppRepository", "Omitiendo actualización de anuncios (no solicitada)")
            }

            success
        } catch (e: Exception) {
            Log.e("AppRepository", "Error general sincronizando datos", e)
            false
        }
    }
}
