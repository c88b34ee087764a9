package zuper.series.turcas.dashboard

/**
 * Information about app updates
 */
data class UpdateInfo(
    val hasUpdate: Boolean = false,
    val newVersion: String = "",
    val forceUpdate: Boolean = false,
    val updateUrl: String = "",
    val message: String = ""
)
