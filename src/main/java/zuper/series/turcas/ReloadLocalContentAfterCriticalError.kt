/*
 * Reloads local content with false passed, logging any exception instead of rethrowing it.
 */
package zuper.series.turcas

import android.util.Log

internal fun MainActivity.reloadLocalContentAfterCriticalError() {
    try {
        viewModel.loadLocalContent(false)
    } catch (e: Exception) {
        Log.e("MainActivity", "Error cargando contenido después de error crítico", e)
    }
}
