/*
 * Logs a fixed debug message on each call and ignores the given URL.
 */
package zuper.series.turcas

import android.util.Log

internal object PageStartedLogger : (String) -> Unit {
    override fun invoke(url: String) {
        Log.d("MainActivity", "Página comenzando a cargar")
    }
}
