/*
 * Runs when a startup message is closed: stores it in preferences, then schedules rating dialog
 * setup one second later.
 */
package zuper.series.turcas

import android.os.Handler
import android.os.Looper
import android.util.Log

import zuper.series.turcas.model.StartupMessage

internal class StartupMessageDismissListener(
    private val activity: MainActivity,
    private val message: StartupMessage
) : (Boolean) -> Unit {
    override fun invoke(dontShowAgain: Boolean) {
        Log.d("MainActivity", "Mensaje de inicio cerrado, no mostrar de nuevo: $dontShowAgain")

        // Keys include the message id, so each opt-out flag is kept separately, while
        // last_shown_message_id is overwritten.
        activity.prefs.edit()
            .putInt("last_shown_message_id", message.id)
            .putBoolean("dont_show_again_" + message.id, dontShowAgain)
            .apply()

        if (activity.ratingDialogManager != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                // The safe call is repeated because the manager is read again after the 1000 ms
                // delay, on the main thread.
                activity.ratingDialogManager?.initialize()
            }, 1000)
        }
    }
}
