package zuper.series.turcas.ads

import android.app.Activity
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.utils.NetworkManager

/**
 * Gestor centralizado de anuncios Wortise
 * Maneja la inicialización y gestión de banners e intersticiales
 */
class AdsManager(
    private val activity: Activity,
    private val adsConfigService: AdsConfigService,
    private val networkManager: NetworkManager,
    private val coroutineScope: LifecycleCoroutineScope
) {
    
    companion object {
        private const val TAG = "AdsManager"
        private const val BANNER_AD_UNIT_ID = "banner-sample"
    }
    
    private var wortise: Wortise? = null
    private var adaptiveBannerManager: AdaptiveBannerManager? = null
    private var isWortiseEnabled = false
    private var pageViewCount = 0
    // Páginas vistas para el refresco del banner, que no se reinicia con cada intersticial
    private var bannerPageViewCount = 0
    /**
     * This value is used until a config is read.
     */
    private var interstitialFrequency = 3 // Frecuencia por defecto
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Inicializa Wortise con la configuración del servicio
     * Verifica la conexión a internet antes de inicializar
     */
    fun initialize() {
        // Verificar conectividad antes de intentar inicializar
        if (!networkManager.isNetworkAvailable()) {
            Log.w(TAG, "Sin conexión a internet, omitiendo inicialización de anuncios")
            isWortiseEnabled = false
            return
        }
        
        try {
            // Primero limpiar cualquier instancia existente
            cleanup()
            
            // Obtener configuración
            val config = adsConfigService.getConfig()
            Log.d(TAG, "Configuración de anuncios obtenida")
            
            // Actualizar frecuencia de intersticiales desde configuración
            interstitialFrequency = config.interstitialFrequency
            
            // Verificar que tengamos una clave válida
            if (config.appKey.isBlank()) {
                Log.d(TAG, "AppKey vacía, omitiendo inicialización de anuncios")
                isWortiseEnabled = false
                return
            }
            
            // Ejecutar inicialización del SDK en corrutina con tráfico marcado
            // On Main, so that the tag is set, and put back, on the thread that starts the SDK.
            coroutineScope.launch(Dispatchers.Main) {
                try {
                    // The tag in effect before this block is saved so the finally block can put it
                    // back. A value of 0 means no tag was set, so the tag is cleared instead of
                    // being set to 0.
                    val previousTag = TrafficStats.getThreadStatsTag()
                    try {
                        // Marcar tráfico del SDK de ads
                        networkManager.tagCurrentThread(103)

                        try {
                            // Inicializar Wortise en el Main thread
                            withContext(Dispatchers.Main) {
                                wortise = Wortise(activity)
                                wortise?.initialize {
                                    // Ads count as enabled only once the SDK's callback runs.
                                    // Until then, page views neither refresh banners nor show
                                    // interstitials.
                                    isWortiseEnabled = true
                                    Log.d(TAG, "SDK de anuncios inicializado correctamente")
                                }
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error en inicialización del SDK", e)
                            isWortiseEnabled = false
                            wortise = null
                        }
                    } finally {
                        // Restaurar la etiqueta de tráfico anterior
                        if (previousTag != 0) {
                            networkManager.tagCurrentThread(previousTag)
                        } else {
                            networkManager.clearCurrentThreadTag()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error inicializando anuncios", e)
                    isWortiseEnabled = false
                    wortise = null
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando anuncios", e)
            isWortiseEnabled = false
            wortise = null
        }
    }
    
    /**
     * Fuerza una reinicialización completa del sistema de anuncios
     */
    fun forceReinitialize() {
        Log.d(TAG, "Forzando reinicialización de anuncios...")
        
        // Ejecutar limpieza y reinicialización en corrutina
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Limpiar instancias existentes en el Main thread
                withContext(Dispatchers.Main) {
                    // Cleanup and initialize both run on Main because the instance is created and
                    // destroyed there.
                    cleanup()
                }
                
                // Pequeña pausa tras la limpieza
                try {
                    kotlinx.coroutines.delay(500)
                } catch (e: Exception) {
                    Log.e(TAG, "Error en delay", e)
                }
                
                // Reinicializar
                try {
                    withContext(Dispatchers.Main) {
                        initialize()
                    }
                    // initialize() only launches its own coroutine, so this log runs before the
                    // SDK callback has fired.
                    Log.d(TAG, "Anuncios reinicializados correctamente")
                } catch (e: Exception) {
                    Log.e(TAG, "Error inicializando anuncios después de limpieza", e)
                    isWortiseEnabled = false
                    wortise = null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error forzando reinicialización de anuncios", e)
                isWortiseEnabled = false
                wortise = null
            }
        }
    }
    
    
    /**
     * Incrementa el contador de páginas vistas y muestra intersticial si corresponde
     */
    fun incrementPageViewCount() {
        try {
            pageViewCount++
            bannerPageViewCount++
            Log.d(TAG, "Nueva página vista #$pageViewCount/$interstitialFrequency")
            
            // Si los anuncios no están habilitados pero hay conexión, intentar reinicializar
            if (!isWortiseEnabled && networkManager.isNetworkAvailable()) {
                // While ads are disabled and the network is up, every page view retries
                // initialization. It then returns, so that view never shows an ad.
                initialize()
                return
            }
            
            // Refrescar banner después de cada 5 páginas vistas
            if (bannerPageViewCount % 5 == 0 && isWortiseEnabled) {
                wortise?.let { ads ->
                    ads.refreshBanner()
                    Log.d(TAG, "Banner refrescado después de 5 páginas vistas")
                }
            }
            
            // Mostrar intersticial cuando se alcance la frecuencia configurada
            if (pageViewCount >= interstitialFrequency && isWortiseEnabled) {
                // The counter is reset only when an interstitial is scheduled. The banner refresh
                // above keeps its own count, so it still comes every 5 pages with frequency 3.
                pageViewCount = 0
                Log.d(TAG, "Mostrando intersticial después de $interstitialFrequency páginas vistas")
                // Mostrar el anuncio en el hilo de UI
                wortise?.let { ads ->
                    handler.postDelayed({ 
                        try {
                            ads.showInterstitial() 
                        } catch (e: Exception) {
                            Log.e(TAG, "Error mostrando anuncio", e)
                        }
                    }, 500)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error incrementando contador de páginas", e)
        }
    }
    
    /**
     * Destruye recursos del SDK de anuncios
     */
    fun cleanup() {
        try {
            wortise?.let { ads ->
                // Also for an instance whose initialize callback has not run yet: once destroyed,
                // that callback adds no banner and enables nothing.
                ads.destroy()
            }
            wortise = null
            isWortiseEnabled = false
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando AdsManager", e)
        }
    }
    /**
     * Verifica si el sistema de anuncios está habilitado
     */
    fun isEnabled(): Boolean = isWortiseEnabled && wortise != null
    
    /**
     * Verifica si el sistema de anuncios está inicializado pero no necesariamente habilitado
     */
    fun isInitialized(): Boolean = wortise != null
}
