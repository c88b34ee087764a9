package zuper.series.turcas.model

/**
 * Konfigurasi iklan.
 */
data class AdsConfig(
    val appKey : String,
    val bannerId : String,
    val interstitialId : String,
    val interstitialFrequency : Int,
    val testMode : Boolean
)
