/*
 * Reads, seeds and refreshes the ad configuration kept in the local database, so callers always
 * receive an AdsConfig even when offline or on error. getConfig runs a one-time first-launch step,
 * guarded by a shared-preferences flag, that fetches from the server or stores defaults, and then
 * reads whatever the DAO holds. updateFromServer can also be called on its own to overwrite the
 * stored row with server data. Both paths write through the same AdsConfigDao, and
 * isNetworkAvailable gates every network attempt.
 */
package zuper.series.turcas.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import zuper.series.turcas.database.AdsConfigDao
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.model.AdsConfig

class AdsConfigService(private val context: Context) {
    private val dbHelper = DatabaseHelper.getInstance(context)
    private val adsConfigDao = AdsConfigDao(dbHelper.writableDatabase)
    /**
     * Holds only the "initial_config_loaded" flag that decides whether getConfig runs its
     * first-launch step.
     */
    private val prefs = context.getSharedPreferences("ads_config_prefs", Context.MODE_PRIVATE)

    /**
     * Returns the stored config, falling back to defaults that are saved when the DAO has none, or
     * to unsaved defaults if anything throws.
     */
    fun getConfig(): AdsConfig {
        try {
            // Verificar si es la primera ejecución
            if (!prefs.getBoolean("initial_config_loaded", false)) {
                Log.d("AdsConfigService", "Primera ejecución detectada, cargando configuración inicial...")
                // Si hay internet, obtener del servidor, si no, usar valores por defecto
                if (isNetworkAvailable()) {
                    // Blocks the calling thread until updateFromServer, which itself switches to
                    // Dispatchers.IO, has finished.
                    runBlocking {
                        updateFromServer()
                        // The flag is set whatever updateFromServer returned, so a failed first
                        // fetch is not retried here and the null fallback below supplies defaults
                        // instead.
                        prefs.edit().putBoolean("initial_config_loaded", true).apply()
                    }
                } else {
                    Log.d("AdsConfigService", "No hay conexión a internet, usando configuración predeterminada")
                    // Guardar configuración predeterminada
                    saveDefaultConfig()
                    prefs.edit().putBoolean("initial_config_loaded", true).apply()
                }
            }

            // Obtener de la base de datos
            val config = adsConfigDao.getConfig()
            // config may still be null at this point, hence the safe calls inside the log text.
            Log.d("AdsConfigService", """
                === Configuración de Anuncios (Local) ===
                AppKey: ${config?.appKey}
                BannerID: ${config?.bannerId}
                InterstitialID: ${config?.interstitialId}
                Frecuencia: ${config?.interstitialFrequency}
                TestMode: ${config?.testMode}
                ==============================
            """.trimIndent())

            // Si no hay configuración por alguna razón, devolver valores por defecto
            return config ?: createDefaultConfig().also { adsConfigDao.saveConfig(it) }

        } catch (e: Exception) {
            // Defaults returned here are not written to the database, so the next call reads from
            // the DAO again.
            Log.e("AdsConfigService", "Error obteniendo configuración: ${e.message}")
            return createDefaultConfig()
        }
    }

    /**
     * On API 23 and up, the active network must report both INTERNET and VALIDATED capabilities;
     * older versions only check that the active network info is connected.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        }
    }

    /**
     * Built fresh on each call and used both as the offline seed and as the error fallback.
     */
    private fun createDefaultConfig(): AdsConfig {
        return AdsConfig(
            appKey = "test_app_key",
            bannerId = "test_banner_id",
            interstitialId = "test_interstitial_id",
            interstitialFrequency = 999999,
            testMode = true
        )
    }

    private fun saveDefaultConfig() {
        val defaultConfig = createDefaultConfig()
        adsConfigDao.saveConfig(defaultConfig)
    }

    /**
     * Returns true only after a config row has been saved; every failure path, including any
     * thrown exception, returns false and leaves the stored row unchanged.
     */
    suspend fun updateFromServer(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Verificar conectividad
            if (!isNetworkAvailable()) {
                Log.d("AdsConfigService", "No hay conexión a internet, omitiendo actualización")
                return@withContext false
            }

            val url = "https://apps.example/dashboard/api/ads/get_ads_config.php"
            Log.d("AdsConfigService", "Haciendo llamada a: los anuncios")

            // Blocking read of the whole response body, which is acceptable here because the block
            // runs on the IO dispatcher.
            val response = URL(url).readText()
            Log.d("AdsConfigService", "Respuesta del servidor: $response")

            val jsonResponse = JSONObject(response)
            // A missing "success" key throws a JSONException, which the outer catch turns into
            // false.
            if (jsonResponse.getBoolean("success")) {
                val data = jsonResponse.getJSONObject("data")

                // Verificar si está en modo test
                if (data.getBoolean("test_mode")) {
                    Log.d("AdsConfigService", "Modo test activado - Desactivando anuncios")
                    val config = AdsConfig(
                        appKey = "",
                        bannerId = "",
                        interstitialId = "",
                        interstitialFrequency = 999999,
                        testMode = true
                    )
                    adsConfigDao.saveConfig(config)
                    return@withContext true
                }

                // Any missing key, or a non-integer frequency, throws before saveConfig, so a
                // partial payload never replaces the stored config.
                val config = AdsConfig(
                    appKey = data.getString("app_key"),
                    bannerId = data.getString("banner_id"),
                    interstitialId = data.getString("interstitial_id"),
                    interstitialFrequency = data.getInt("interstitial_frequency"),
                    testMode = false
                )

                Log.d("AdsConfigService", """
                    === Configuración de Anuncios (Servidor) ===
                    AppKey: ${config.appKey}
                    BannerID: ${config.bannerId}
                    InterstitialID: ${config.interstitialId}
                    Frecuencia: ${config.interstitialFrequency}
                    TestMode: ${config.testMode}
                    ==============================
                """.trimIndent())

                adsConfigDao.saveConfig(config)
                Log.d("AdsConfigService", "Configuración de anuncios actualizada correctamente en la base de datos")
                return@withContext true
            } else {
                // If "message" is absent, getString throws, and the outer catch still yields
                // false.
                Log.e("AdsConfigService", "Error obteniendo configuración de anuncios: ${jsonResponse.getString("message")}")
                return@withContext false
            }
        } catch (e: Exception) {
            Log.e("AdsConfigService", "Error actualizando configuración de anuncios", e)
            return@withContext false
        }
    }
}
