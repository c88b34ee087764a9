/*
 * Shows an error that startup failed and some functions may be unavailable.
 */
package zuper.series.turcas

internal suspend fun MainActivity.reportInitializationError() {
    showError("Error iniciando la aplicación. Algunas funciones pueden no estar disponibles.")
}
