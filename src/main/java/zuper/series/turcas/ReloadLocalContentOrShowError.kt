/*
 * Reloads local content with default arguments; any exception is logged and also shown through
 * showError.
 */
package zuper.series.turcas

import android.util.Log

internal fun MainActivity.reloadLocalContentOrShowError() {
    try {
        viewModel.loadLocalContent()
    } catch (e: Exception) {
        Log.e("MainActivity", "Error cargando contenido local", e)
        showError("Error cargando contenido local")
    }
}
