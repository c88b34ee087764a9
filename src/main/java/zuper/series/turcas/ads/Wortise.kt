package zuper.series.turcas.ads

import android.app.Activity
import android.os.Handler
import android.util.Log
import android.widget.FrameLayout

import com.wortise.ads.AdSize
import com.wortise.ads.WortiseSdk
import com.wortise.ads.banner.BannerAd
import com.wortise.ads.consent.ConsentManager
import com.wortise.ads.interstitial.InterstitialAd

import zuper.series.turcas.R
import zuper.series.turcas.services.AdsConfigService

class Wortise(private val context: Activity) {
    private var bannerAd: BannerAd? = null
    private var interstitialAd: InterstitialAd? = null
    // Set by destroy(); an SDK callback that arrives afterwards does nothing
    private var destroyed = false
    private val adsConfigService = AdsConfigService(context)
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper, and the
     * delayed interstitial check runs on that thread.
     */
    private val handler = Handler()

    companion object {
        private const val TAG = "Wortise"
    }

    fun getBannerAd(): BannerAd? = bannerAd

    /**
     * Inicializa Wortise, solicita el consentimiento si hace falta y carga el banner.
     */
    fun initialize(onInitialized: (() -> Unit)? = null) {
        val config = adsConfigService.getConfig()
        // The banner is set up and onInitialized runs only after the SDK finishes initializing.
        // The interstitial is not loaded here but on the first showInterstitial call.
        WortiseSdk.initialize(context, config.appKey) {
            if (destroyed) return@initialize
            ConsentManager.requestIfRequired(context)
            // Usar banner adaptativo como prioridad
            initializeAdaptiveBanner()
            onInitialized?.invoke()
        }
    }

    /**
     * Inicializa el banner adaptativo anclado; si falla, usa el banner tradicional
     */
    private fun initializeAdaptiveBanner() {
        try {
            val config = adsConfigService.getConfig()
            
            // Either a null result or an exception falls back to the fixed-height banner in
            // initializeBanner.
            bannerAd = AdaptiveBannerHelper.createAnchoredAdaptiveBanner(context, config.bannerId)
            
            bannerAd?.let { banner ->
                AdaptiveBannerHelper.addBannerToContainer(context, banner)
                Log.d(TAG, "Banner adaptativo inicializado correctamente")
            } ?: run {
                Log.e(TAG, "Error creando banner adaptativo")
                initializeBanner()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando banner adaptativo", e)
            initializeBanner()
        }
    }

    private fun initializeBanner() {
        val config = adsConfigService.getConfig()
        bannerAd = BannerAd(context)
        bannerAd?.adSize = AdSize.HEIGHT_50 
        bannerAd?.adUnitId = config.bannerId
        
        try {
            val bannerContainer = context.findViewById<FrameLayout>(R.id.bannerContainer)
            // The container is cleared first so it holds only one banner when this runs again.
            bannerContainer?.let { container ->
                container.removeAllViews()
                bannerAd?.let { ad ->
                    container.addView(ad)
                    ad.loadAd()
                }
                Log.d(TAG, "Banner tradicional inicializado correctamente")
            } ?: Log.e(TAG, "No se encontró el contenedor del banner")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading banner ad: ${e.message}")
        }
    }

    private fun initializeInterstitial() {
        val config = adsConfigService.getConfig()
        interstitialAd = InterstitialAd(context, config.interstitialId)

        // Load the interstitial ad
        try {
            interstitialAd?.loadAd()
        } catch (e: Exception) {
            Log.e(TAG, "Error loading interstitial ad: ${e.message}")
        }
    }

    fun showInterstitial() {
        // With no ad ready (none yet, or one that did not load), a call creates an ad, starts
        // loading it, then checks once after 1000 ms. A ready ad shows at once.
        if (interstitialAd?.isAvailable != true) {
            initializeInterstitial()
            // Esperar un segundo a que se cargue el anuncio antes de mostrarlo
            handler.postDelayed({ showInterstitialIfReady() }, 1000)
        } else {
            showInterstitialIfReady()
        }
    }

    /**
     * Does nothing when there is no ad or it is not yet available. After a show, a new instance is
     * created and loaded so a later call can show without the delay.
     */
    private fun showInterstitialIfReady() {
        interstitialAd?.let { ad ->
            // Check if the ad is available before showing
            if (ad.isAvailable) {
                try {
                    ad.showAd(context)
                    // Recargar el anuncio después de mostrarlo
                    initializeInterstitial()
                } catch (e: Exception) {
                    Log.e(TAG, "Error showing interstitial ad: ${e.message}")
                }
            }
        }
    }

    /**
     * Libera los recursos de los anuncios
     */
    fun destroy() {
        destroyed = true
        try {
            bannerAd?.let { banner ->
                AdaptiveBannerHelper.destroyBanner(banner)
            }

            // With the reference cleared, refreshBanner, pauseBanner and resumeBanner do nothing
            // until initialize runs again. A delayed interstitial check that fires after this
            // finds no ad and shows nothing.
            bannerAd = null

            interstitialAd?.destroy()
            // Limpiar referencias
            interstitialAd = null
            Log.d(TAG, "Recursos de Wortise liberados correctamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error destruyendo recursos de Wortise", e)
        }
    }

    /**
     * Método para recargar un banner
     */
    fun refreshBanner() {
        try {
            bannerAd?.loadAd()
            Log.d(TAG, "Banner recargado")
        } catch (e: Exception) {
            Log.e(TAG, "Error recargando banner", e)
        }
    }

    /**
     * Método para pausar el banner
     */
    fun pauseBanner() {
        try {
            bannerAd?.let { banner ->
                AdaptiveBannerHelper.pauseBanner(banner)
            }
            Log.d(TAG, "Banner pausado")
        } catch (e: Exception) {
            Log.e(TAG, "Error pausando banner", e)
        }
    }

    /**
     * Método para reanudar el banner
     */
    fun resumeBanner() {
        try {
            bannerAd?.let { banner ->
                AdaptiveBannerHelper.resumeBanner(banner)
            }
            Log.d(TAG, "Banner reanudado")
        } catch (e: Exception) {
            Log.e(TAG, "Error reanudando banner", e)
        }
    }
}
