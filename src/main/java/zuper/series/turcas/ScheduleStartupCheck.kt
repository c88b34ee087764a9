/*
 * Posts a startup-message check to run after 1.5 seconds, logging any exception; returns whether
 * the post succeeded.
 */
package zuper.series.turcas

import android.util.Log

internal suspend fun MainActivity.scheduleStartupCheck(): Boolean {
    return handler.postDelayed({
        try {
            viewModel.checkStartupMessage()
        } catch (e: Exception) {
            Log.e("MainActivity", "Error verificando mensaje de inicio", e)
        }
    }, 1500L)
}
