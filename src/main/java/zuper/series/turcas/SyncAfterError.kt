/*
 * If offline, shows the no-connection dialog on the main thread and stops; otherwise checks for
 * updates, then reloads local content.
 */
package zuper.series.turcas

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.syncAfterError() {
    try {
        if (!networkManager.isNetworkAvailable()) {
            withContext(Dispatchers.Main) {
                showNoConnectionDialog()
            }
            return
        }

        viewModel.checkForUpdates()
        viewModel.loadLocalContent()
    } catch (e: Exception) {
        Log.e("MainActivity", "Error sincronizando datos", e)
        // The error report is switched to Main because reportSyncError works with dialogs.
        withContext(Dispatchers.Main) {
            reportSyncError(e)
        }
    }
}
