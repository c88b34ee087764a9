/*
 * Shows an error that some components failed and functionality may be limited.
 */
package zuper.series.turcas

internal suspend fun MainActivity.reportComponentError() {
    showError("Error inicializando algunos componentes. La funcionalidad puede ser limitada.")
}
