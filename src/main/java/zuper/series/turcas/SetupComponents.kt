/*
 * Runs UI, menu and observer setup in order; any exception stops the remaining steps and is
 * logged.
 */
package zuper.series.turcas

import android.util.Log

internal suspend fun MainActivity.setupComponents() {
    try {
        setupUI()
        setupMenu()
        observeViewModel()
    } catch (e: Exception) {
        Log.e("MainActivity", "Error configurando UI", e)
    }
}
