/*
 * Starts the app process: it enables multidex, takes the shared NetworkManager on the main thread,
 * then staggers the rest so the first screen is not held up. Network monitoring is registered one
 * second later on the main looper. A low-priority thread waits 1.5 seconds, builds
 * AdsConfigService, and either runs the two startup network tasks (version check and device
 * registration) at once or queues them in pendingNetworkTasks. The network callback empties that
 * queue when connectivity comes back. The companion keeps the instance, which is set first thing
 * in onCreate, and getSystemService and getVisualContext hand out a window-capable context when no
 * activity is current.
 */
package zuper.series.turcas

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.wortise.ads.WortiseSdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import zuper.series.turcas.database.AppRepository
import zuper.series.turcas.model.AdsConfig
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.utils.NetworkManager

class MyApplication : MultiDexApplication() {
    /**
     * Startup requests are launched here so the network and JSON work stays off the main thread;
     * nothing in this class cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var adsConfigService: AdsConfigService
    private lateinit var networkManager: NetworkManager
    private var networkCallback: NetworkManager.NetworkCallback? = null
    /**
     * Shared between the init thread, which fills it while offline, and the network callback,
     * which drains it through executeNetworkTasks.
     */
    private val pendingNetworkTasks = mutableListOf<() -> Unit>()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
        MultiDex.install(this)
    }

    override fun onCreate() {
        // Assigned before super.onCreate so the companion accessors already return this object
        // during the rest of startup.
        instance = this
        super.onCreate()

        // Mensaje de log para monitorear el inicio de la aplicación
        Log.d(TAG, "¡APLICACIÓN INICIANDO! - MENSAJE CRÍTICO DE INICIO")

        try {
            // Inicializar el NetworkManager en el hilo principal
            networkManager = NetworkManager.getInstance(applicationContext)
            Log.d(TAG, "NetworkManager inicializado correctamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando NetworkManager", e)

            // Intentar una segunda vez si la primera falla
            try {
                // Second attempt with the same call; if it also throws, networkManager stays an
                // unset lateinit and any later use of it throws.
                networkManager = NetworkManager.getInstance(applicationContext)
            } catch (e2: Exception) {
                Log.e(TAG, "Error en configuración inicial", e2)
            }
        }

        // Configurar monitoreo de red con retraso
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs on the main thread one second after onCreate returns, so the callback is
            // registered after the UI has started.
            try {
                setupNetworkMonitoring()
            } catch (e: Exception) {
                Log.e(TAG, "Error configurando monitoreo de red retrasado", e)
            }
        }, 1000) // Retraso de 1 segundo

        // Ejecutar inicialización más pesada en un hilo separado
        val initThread = Thread({
            try {
                // Pequeña pausa antes de inicializar
                try {
                    // An interrupt only cuts this pause short, and initialization then continues
                    // as usual.
                    Thread.sleep(1500)
                } catch (e: InterruptedException) {
                    // Ignorar interrupción
                }

                // Log para seguimiento
                Log.d(TAG, "Iniciando inicialización en segundo plano...")

                // Inicializar servicios adicionales en segundo plano
                try {
                    // If construction fails the field stays unset; checkServerVersion reads it
                    // inside its own try block, so that failure is logged there.
                    adsConfigService = AdsConfigService(this)
                } catch (e: Exception) {
                    Log.e(TAG, "Error inicializando AdsConfigService", e)
                }

                // Las tareas de red del arranque corren ya, o quedan pendientes hasta que vuelva la red
                val appSettings = getSharedPreferences("app_settings", MODE_PRIVATE)
                // Each lambda only launches a coroutine, so invoking them on this thread returns
                // almost at once.
                val startupTasks = listOf({ checkServerVersion(appSettings) }, { sendAppSettings() })
                // When offline, both tasks wait in the queue until onNetworkAvailable runs them.
                if (isNetworkAvailable()) startupTasks.forEach { it() } else pendingNetworkTasks.addAll(startupTasks)

                Log.d(TAG, "Inicialización en segundo plano completada")
            } catch (e: Exception) {
                Log.e(TAG, "Error durante la inicialización en segundo plano: ${e.message}", e)
            }
        }, "InitThread")

        // Establecer la prioridad mínima para el hilo
        initThread.priority = Thread.MIN_PRIORITY

        // Iniciar el hilo de inicialización
        initThread.start()

        // Mensaje de confirmación
        Log.d(TAG, "Método onCreate completado - La UI debería mostrarse ahora")
    }

    /**
     * Requires networkManager to have been assigned in onCreate.
     */
    private fun isNetworkAvailable(): Boolean {
        return networkManager.isNetworkAvailable()
    }

    private fun initializeWortise(appKey: String) {
        // The lambda runs when the SDK reports that initialization has finished, and it only logs.
        WortiseSdk.initialize(this, appKey) {
            Log.d(TAG, "Wortise SDK inicializado correctamente")
        }
    }

    /**
     * Fetches the server version, then copies the locally held ads settings into AppRepository,
     * and only after that records the version as last_version.
     */
    private fun checkServerVersion(prefs: SharedPreferences) {
        Log.d(TAG, "Verificando versión del servidor...")
        scope.launch {
            try {
                val response = networkManager.get(
                    "https://panel.example/dashboard/api/get_version.php"
                )

                if (response is NetworkManager.NetworkResponse.Success) {
                    // getString throws JSONException if version_number is absent; the catch below
                    // logs it, and nothing is saved or recorded.
                    val serverVersion = JSONObject(response.data).getString("version_number")

                    // Guardar la configuración inicial
                    val adsConfig = adsConfigService.getConfig()
                    // With Android's JSONObject, put with a null value removes the key, so a null
                    // appKey reaches saveAdsConfig as "" through optString.
                    val config = JSONObject().apply {
                        put("app_key", adsConfig.appKey)
                        put("banner_id", adsConfig.bannerId)
                        put("interstitial_id", adsConfig.interstitialId)
                        put("interstitial_frequency", adsConfig.interstitialFrequency)
                    }

                    // admob_app_id and test_mode are never put into config, so saveAdsConfig
                    // always gets "" and false for them. interstitial_frequency is always present,
                    // so the default of 3 is not used.
                    AppRepository(this@MyApplication).saveAdsConfig(
                        config.optString("admob_app_id", ""),
                        config.optString("app_key", ""),
                        config.optString("banner_id", ""),
                        config.optString("interstitial_id", ""),
                        config.optInt("interstitial_frequency", 3),
                        config.optBoolean("test_mode", false)
                    )

                    // apply writes to disk asynchronously; the value is readable from prefs at
                    // once.
                    prefs.edit().putString("last_version", serverVersion).apply()
                } else if (response is NetworkManager.NetworkResponse.Error) {
                    Log.e(TAG, "Error en la respuesta: ${response.message}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error verificando versión: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts the app identity and the stored Wortise key to the registration endpoint and only logs
     * the outcome.
     */
    private fun sendAppSettings() {
        scope.launch {
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)

                val deviceInfo = JSONObject().apply {
                    put("app_name", getString(R.string.app_name))
                    put("package_name", packageName)
                    put("version_name", packageInfo.versionName)
                    // API 28 and above give the full long version code; older releases give the
                    // int versionCode, widened here to Long.
                    put("version_code", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        packageInfo.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        packageInfo.versionCode.toLong()
                    })
                    // If the key was never stored, an empty string is sent.
                    put("wortise_sdk_key", prefs.getString("wortise_sdk_key", ""))
                }

                when (val response = networkManager.postJson(
                    "https://panel.example/dashboard/notification_panel/register_token.php",
                    deviceInfo
                )) {
                    is NetworkManager.NetworkResponse.Success -> {
                        Log.d(TAG, "Configuración enviada correctamente")
                    }
                    is NetworkManager.NetworkResponse.Error -> {
                        Log.e(TAG, "Error enviando configuración: ${response.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error enviando configuración: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    private fun logLocalConfig(adsConfig: AdsConfig) {
        Log.d(TAG, "=== Configuración Local ===")
        // Only the app key is logged, even though the object carries other ad fields.
        Log.d(TAG, "AppKey: ${adsConfig.appKey}")
        Log.d(TAG, "========================")
    }

    /**
     * Obtiene un contexto visual para operaciones relacionadas con la UI.
     * Este método intenta obtener la actividad actual si está disponible,
     * o crea un contexto de UI compatible como alternativa.
     */
    fun getVisualContext(): Context {
        // The current activity is preferred because it carries the theme and window token that
        // views need.
        val currentActivity = BaseActivity.getCurrentActivity()
        if (currentActivity != null) {
            Log.d(TAG, "Usando actividad actual como contexto visual")
            return currentActivity
        }

        Log.d(TAG, "No hay actividad disponible, creando contexto alternativo")
        return createUIContext()
    }

    /**
     * Crea un contexto de UI apropiado para la versión de Android actual
     */
    private fun createUIContext(): Context {
        // Para Android 11 (API 30) y versiones posteriores
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Log.d(TAG, "Creando contexto de configuración para Android 11+")
            // On API 30 and above, a context made from an empty Configuration is returned instead
            // of the bare application.
            return this.createConfigurationContext(Configuration())
        }

        // Para versiones anteriores, intentamos usar el contexto de aplicación
        Log.d(TAG, "Usando contexto de aplicación")
        // Below API 30, the application itself is the fallback.
        return this
    }

    /**
     * Anulación del método getSystemService para proporcionar un WindowManager
     * cuando no hay ninguna actividad disponible
     */
    override fun getSystemService(name: String): Any? {
        // Only WINDOW_SERVICE requests made while no activity is current are redirected; every
        // other name goes straight to super.
        if (name == Context.WINDOW_SERVICE) {
            if (BaseActivity.getCurrentActivity() == null) {
                Log.w(TAG, "Solicitud de WindowManager sin actividad, devolviendo WindowManager simulado")
                try {
                    // If this throws, the error is logged and execution falls through to
                    // super.getSystemService.
                    return createConfigurationContext(Configuration()).getSystemService(Context.WINDOW_SERVICE)
                } catch (e: Exception) {
                    Log.e(TAG, "Error creando WindowManager simulado", e)
                }
            }
        }
        return super.getSystemService(name)
    }

    override fun onTerminate() {
        super.onTerminate()
        try {
            // Unregisters the callback from setupNetworkMonitoring and clears the reference so it
            // cannot be unregistered twice.
            networkCallback?.let { callback ->
                networkManager.unregisterCallback(callback)
                networkCallback = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error en onTerminate", e)
        }
    }

    private fun hasTasksRequiringNetwork(): Boolean {
        return pendingNetworkTasks.isNotEmpty()
    }

    /**
     * Copies the queue and clears it before running the tasks. Tasks queued while these run are
     * then kept for the next call, and iteration is not disturbed.
     */
    private fun executeNetworkTasks() {
        if (pendingNetworkTasks.isEmpty()) return

        Log.d(TAG, "Ejecutando ${pendingNetworkTasks.size} tareas pendientes que requieren conexión")
        // Crear una copia de la lista y vaciar la original
        val tasks = ArrayList(pendingNetworkTasks)
        pendingNetworkTasks.clear()

        // Ejecutar cada tarea
        for (task in tasks) {
            try {
                // Each task is isolated, so one failure does not stop the rest.
                task.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "Error ejecutando tarea pendiente", e)
            }
        }
    }

    /**
     * Stores the callback in networkCallback so onTerminate can unregister the same object.
     */
    private fun setupNetworkMonitoring() {
        try {
            networkCallback = object : NetworkManager.NetworkCallback() {
                override fun onNetworkAvailable() {
                    Log.d(TAG, "Red disponible")
                    // Ejecutar tareas pendientes que requieren conexión si hay alguna
                    if (hasTasksRequiringNetwork()) {
                        executeNetworkTasks()
                    }
                }

                override fun onNetworkLost() {
                    Log.d(TAG, "Red perdida")
                }
            }
            // The non-null assertion holds because the field was assigned on the line above in the
            // same thread.
            networkManager.registerCallback(networkCallback!!)
            Log.d(TAG, "Monitoreo de red configurado")
        } catch (e: Exception) {
            Log.e(TAG, "Error configurando monitoreo de red", e)
        }
    }

    /**
     * Limpia recursos y estados cuando es necesario
     */
    fun cleanup() {
        // Liberar recursos de NetworkManager
        try {
            // Only calls the static cleanup; networkCallback and this class's own networkManager
            // field are left as they are.
            NetworkManager.cleanup()
            Log.d(TAG, "NetworkManager limpiado correctamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando NetworkManager", e)
        }
    }

    companion object {
        /**
         * Set in onCreate; calling any accessor below before then throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: MyApplication
        private const val TAG = "MyApplication"

        fun getInstance(): MyApplication {
            return instance
        }

        fun getApplicationContext(): Context {
            return instance.applicationContext
        }

        fun getNetworkManager(): NetworkManager {
            // On an exception the identical call is made once more, and a second failure
            // propagates to the caller.
            return try {
                NetworkManager.getInstance(instance.applicationContext)
            } catch (e: Exception) {
                Log.e(TAG, "Error obteniendo NetworkManager, creando instancia local", e)

                NetworkManager.getInstance(instance.applicationContext)
            }
        }
    }
}
