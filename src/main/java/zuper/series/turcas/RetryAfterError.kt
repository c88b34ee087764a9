/*
 * Reloads local content, then checks for updates with false only when online; any exception is
 * only logged.
 */
package zuper.series.turcas

import android.util.Log

internal suspend fun MainActivity.retryAfterError() {
    try {
        viewModel.loadLocalContent()
        if (networkManager.isNetworkAvailable()) {
            viewModel.checkForUpdates(false)
        }
    } catch (e: Exception) {
        Log.e("MainActivity", "Error en reintento", e)
    }
}
