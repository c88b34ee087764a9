package zuper.series.turcas.rating

/**
 * Configuración del diálogo de valoración; los valores por defecto son los de la tabla
 * rating_dialog_config y los del servidor cuando falta un campo.
 */
data class RatingDialogConfig(
    val enabled: Boolean = true,
    val title: String = "Valora nuestra app",
    val message: String = "Tu opinión es importante para nosotros. ¿Te gustaría valorar la app?",
    val positiveButton: String = "Aceptar",
    val negativeButton: String = "Ahora no",
    val showFirstAt: Int = 3,
    val showAgainEvery: Int = 2,
    val maxTimes: Int = 5
)
