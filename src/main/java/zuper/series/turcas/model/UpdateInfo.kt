package zuper.series.turcas.model

/**
 * Modelo de datos para representar la información de actualización.
 */
data class UpdateInfo(
    /**
     * Indica si hay una actualización disponible.
     */
    val hasUpdate: Boolean,
    
    /**
     * La versión más reciente disponible.
     */
    val newVersion: String,
    
    /**
     * La URL para descargar la actualización.
     */
    val updateUrl: String = "",
    
    /**
     * Indica si la actualización es forzada (obligatoria).
     */
    val forceUpdate: Boolean = false,
    
    /**
     * Mensaje adicional sobre la actualización.
     */
    val updateMessage: String = ""
)
