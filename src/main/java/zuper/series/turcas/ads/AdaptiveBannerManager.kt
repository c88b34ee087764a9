/*
 * Wraps a single Wortise BannerAd placed inside a caller-supplied container. initialize destroys
 * any previous banner, builds a new one, replaces the container's children with it and starts
 * loading. The listener then shows the container on success, or retries at once up to maxRetries
 * times before hiding it. _isLoading and retryAttempt are shared between these methods and the
 * listener callbacks. destroy resets them, so a later initialize starts fresh.
 */
package zuper.series.turcas.ads

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.wortise.ads.AdSize
import com.wortise.ads.banner.BannerAd

/**
 * Gestor de banners adaptativos para Wortise SDK
 */
class AdaptiveBannerManager(
    private val context: Context,
    private val adUnitId: String,
    private val container: ViewGroup
) {
    /**
     * Null before initialize and after destroy. refresh treats null as a signal to call
     * initialize.
     */
    private var bannerAd: BannerAd? = null
    /**
     * Set when a load is requested and cleared by both load callbacks and by the catch block.
     * refresh skips loadAd while it is true.
     */
    private var _isLoading = false
    private var retryAttempt = 0
    /**
     * Example: a banner that fails every time gets one initial load plus three retries. On the
     * fourth failure retryAttempt is already 3, so the container is set to GONE.
     */
    private val maxRetries = 3
    
    companion object {
        private const val TAG = "AdaptiveBannerManager"
    }
    
    /**
     * Inicializa y carga el banner adaptativo
     */
    fun initialize() {
        Log.d(TAG, "Inicializando banner adaptativo")
        
        if (bannerAd != null) {
            Log.d(TAG, "Banner ya inicializado, destruyendo instancia anterior")
            // destroy also zeroes retryAttempt and _isLoading, so the new banner gets its full
            // retry budget.
            destroy()
        }
        
        try {
            _isLoading = true
            // Crear el banner adaptativo de Wortise
            bannerAd = BannerAd(context).apply {
                adUnitId = this@AdaptiveBannerManager.adUnitId
                // Usar HEIGHT_50
                setAdSize(AdSize.HEIGHT_50)
                
                setListener(object : BannerAd.Listener {
                    override fun onBannerLoaded(ad: BannerAd) {
                        _isLoading = false
                        // Resetting here gives a later refresh that fails a fresh set of three
                        // retries.
                        retryAttempt = 0
                        Log.d(TAG, "Banner cargado correctamente")
                        container.visibility = View.VISIBLE
                    }
                    
                    override fun onBannerFailedToLoad(ad: BannerAd, error: com.wortise.ads.AdError) {
                        _isLoading = false
                        Log.e(TAG, "Error cargando banner: ${error.message}")
                        
                        // Reintentar de inmediato hasta maxRetries veces
                        if (retryAttempt < maxRetries) {
                            retryAttempt++
                            Log.d(TAG, "Reintentando cargar banner (intento $retryAttempt de $maxRetries)")
                            ad.loadAd()
                            // The retry is issued immediately inside the failure callback, with no
                            // delay between attempts.
                            _isLoading = true
                        } else {
                            Log.d(TAG, "Máximo de reintentos alcanzado, ocultando contenedor")
                            // The container stays GONE until a later successful load runs
                            // onBannerLoaded again.
                            container.visibility = View.GONE
                        }
                    }
                    
                    override fun onBannerClicked(ad: BannerAd) {
                        Log.d(TAG, "Banner clickeado")
                    }
                    
                    override fun onBannerImpression(ad: BannerAd) {
                        Log.d(TAG, "Impresión de banner generada")
                    }
                    
                })
            }
            
            // Limpiar el contenedor existente
            container.removeAllViews()
            
            // Añadir el banner adaptativo
            bannerAd?.let { banner ->
                container.addView(banner, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ))
                banner.loadAd()
            }
            
            Log.d(TAG, "Cargando banner adaptativo")
            
        } catch (e: Exception) {
            _isLoading = false
            Log.e(TAG, "Error inicializando banner adaptativo", e)
        }
    }
    
    /**
     * Refresca el banner adaptativo
     */
    fun refresh() {
        // While a load is in flight, neither branch runs, so the call is dropped rather than
        // queued.
        if (bannerAd != null && !_isLoading) {
            Log.d(TAG, "Recargando banner")
            bannerAd?.loadAd()
            _isLoading = true
        } else if (bannerAd == null) {
            Log.d(TAG, "Banner no inicializado, inicializando")
            initialize()
        }
    }
    
    /**
     * Pausa el banner adaptativo
     */
    fun pause() {
        Log.d(TAG, "Pausando banner")
        bannerAd?.pause()
    }
    
    /**
     * Reanuda el banner adaptativo
     */
    fun resume() {
        Log.d(TAG, "Reanudando banner")
        bannerAd?.resume()
    }
    
    /**
     * Destruye el banner adaptativo y libera recursos
     */
    fun destroy() {
        Log.d(TAG, "Destruyendo banner")
        bannerAd?.destroy()
        bannerAd = null
        _isLoading = false
        retryAttempt = 0
    }
}
