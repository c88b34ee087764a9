package zuper.series.turcas.ads

import android.app.Activity
import android.util.Log
import android.widget.FrameLayout
import com.wortise.ads.banner.BannerAd
import zuper.series.turcas.R

/**
 * Helper para manejar banners de Wortise SDK
 */
object AdaptiveBannerHelper {
    private const val TAG = "AdaptiveBannerHelper"
    
    /**
     * Crea un banner adaptativo anclado al fondo de la pantalla
     * @param activity Activity donde se mostrará el banner
     * @param adUnitId ID de la unidad de anuncio de Wortise
     * @return BannerAd configurado y listo para usar, o null si falla
     */
    fun createAnchoredAdaptiveBanner(activity: Activity, adUnitId: String): BannerAd? {
        // Any exception while building the banner is logged and turned into null, so callers must
        // handle a null result.
        return try {
            // Buscar el contenedor del banner
            val bannerContainer = activity.findViewById<FrameLayout>(R.id.bannerContainer)
            // The current layout must contain a FrameLayout with id bannerContainer, otherwise no
            // BannerAd is created and null is returned.
            if (bannerContainer == null) {
                Log.e(TAG, "No se encontró el contenedor del banner")
                return null
            }
            
            // Crear el banner adaptativo anclado
            val bannerAd = BannerAd(activity).apply {
                // The left side is the banner's own property and the right side is the method
                // parameter of the same name.
                this.adUnitId = adUnitId
                
                // Configurar como HEIGHT_50
                setAdSize(com.wortise.ads.AdSize.HEIGHT_50)
                
                // This listener only logs. A failed load is not retried here, unlike in
                // AdaptiveBannerManager.
                setListener(object : BannerAd.Listener {
                    override fun onBannerLoaded(ad: BannerAd) {
                        Log.d(TAG, "Banner cargado correctamente")
                    }
                    
                    override fun onBannerFailedToLoad(ad: BannerAd, error: com.wortise.ads.AdError) {
                        Log.e(TAG, "Error cargando banner: ${error.message}")
                    }
                    
                    override fun onBannerClicked(ad: BannerAd) {
                        Log.d(TAG, "Banner clickeado")
                    }
                    
                    override fun onBannerImpression(ad: BannerAd) {
                        Log.d(TAG, "Impresión de banner generada")
                    }
                    
                })
            }
            
            Log.d(TAG, "Banner adaptativo anclado creado correctamente")
            // The banner is returned without loading. loadAd is only called in
            // addBannerToContainer, after the banner is attached.
            bannerAd
        } catch (e: Exception) {
            Log.e(TAG, "Error creando banner adaptativo anclado", e)
            null
        }
    }
    
    /**
     * Crea un banner adaptativo en línea
     * @param activity Activity donde se mostrará el banner
     * @param adUnitId ID de la unidad de anuncio de Wortise
     * @param maxHeight Altura máxima del banner (no se utiliza)
     * @return BannerAd configurado y listo para usar, o null si falla
     */
    fun createInlineAdaptiveBanner(activity: Activity, adUnitId: String, maxHeight: Int = 0): BannerAd? {
        // This builds the same configuration as createAnchoredAdaptiveBanner: HEIGHT_50 and the
        // same logging listener. Only the log messages differ.
        return try {
            // Buscar el contenedor del banner
            val bannerContainer = activity.findViewById<FrameLayout>(R.id.bannerContainer)
            if (bannerContainer == null) {
                Log.e(TAG, "No se encontró el contenedor del banner")
                return null
            }
            
            // Crear el banner adaptativo en línea
            val bannerAd = BannerAd(activity).apply {
                this.adUnitId = adUnitId
                
                // Configurar como HEIGHT_50
                setAdSize(com.wortise.ads.AdSize.HEIGHT_50)
                
                setListener(object : BannerAd.Listener {
                    override fun onBannerLoaded(ad: BannerAd) {
                        Log.d(TAG, "Banner cargado correctamente")
                    }
                    
                    override fun onBannerFailedToLoad(ad: BannerAd, error: com.wortise.ads.AdError) {
                        Log.e(TAG, "Error cargando banner: ${error.message}")
                    }
                    
                    override fun onBannerClicked(ad: BannerAd) {
                        Log.d(TAG, "Banner clickeado")
                    }
                    
                    override fun onBannerImpression(ad: BannerAd) {
                        Log.d(TAG, "Impresión de banner generada")
                    }
                    
                })
            }
            
            Log.d(TAG, "Banner adaptativo inline creado correctamente")
            bannerAd
        } catch (e: Exception) {
            Log.e(TAG, "Error creando banner adaptativo inline", e)
            null
        }
    }
    
    /**
     * Añade el banner adaptativo al contenedor
     * @param activity Activity que contiene el contenedor
     * @param bannerAd Banner adaptativo a añadir
     * @return true si se añadió correctamente, false en caso contrario
     */
    fun addBannerToContainer(activity: Activity, bannerAd: BannerAd): Boolean {
        // This replaces whatever the container held, attaches the banner at full width with
        // wrap-content height, then starts loading. If an exception is thrown after
        // removeAllViews, false is returned with the container already emptied.
        return try {
            val bannerContainer = activity.findViewById<FrameLayout>(R.id.bannerContainer)
            if (bannerContainer == null) {
                Log.e(TAG, "No se encontró el contenedor del banner")
                return false
            }
            
            // Limpiar el contenedor
            bannerContainer.removeAllViews()
            
            // Añadir el banner
            bannerContainer.addView(bannerAd, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ))
            
            // Cargar el anuncio
            bannerAd.loadAd()
            
            // True means a load was requested, not that an ad arrived. The outcome is reported
            // only through the listener.
            Log.d(TAG, "Banner añadido al contenedor y cargado")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error añadiendo banner al contenedor", e)
            false
        }
    }
    
    /**
     * Pausa el banner adaptativo
     * @param bannerAd Banner a pausar
     */
    fun pauseBanner(bannerAd: BannerAd?) {
        // A null banner is a no-op, and SDK exceptions are logged instead of propagating into the
        // caller's lifecycle method.
        try {
            bannerAd?.pause()
        } catch (e: Exception) {
            Log.e(TAG, "Error pausando banner", e)
        }
    }
    
    /**
     * Reanuda el banner adaptativo
     * @param bannerAd Banner a reanudar
     */
    fun resumeBanner(bannerAd: BannerAd?) {
        try {
            bannerAd?.resume()
        } catch (e: Exception) {
            Log.e(TAG, "Error reanudando banner", e)
        }
    }
    
    /**
     * Destruye el banner adaptativo
     * @param bannerAd Banner a destruir
     */
    fun destroyBanner(bannerAd: BannerAd?) {
        try {
            // The caller's reference is not cleared, so it must not reuse the banner after this
            // call.
            bannerAd?.destroy()
        } catch (e: Exception) {
            Log.e(TAG, "Error destruyendo banner", e)
        }
    }
}
