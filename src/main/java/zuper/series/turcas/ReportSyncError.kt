/*
 * Dismisses a visible loading dialog, then shows the exception's message through showError.
 */
package zuper.series.turcas

internal fun MainActivity.reportSyncError(exception: Exception) {
    if (loadingDialog.isShowing) {
        loadingDialog.dismiss()
    }
    showError("Error sincronizando datos: ${exception.message}")
}
