/*
 * Reloads local content, logging any exception without telling the user.
 */
package zuper.series.turcas

import android.util.Log

internal fun MainActivity.retryLocalContentQuietly() {
    try {
        viewModel.loadLocalContent()
    } catch (e: Exception) {
        Log.e("MainActivity", "Error en reintento", e)
    }
}
