/*
 * Refreshes the menus, logging any exception instead of letting it propagate.
 */
package zuper.series.turcas

import android.util.Log

internal suspend fun MainActivity.refreshMenusSafely() {
    try {
        menuManager.refreshMenus()
    } catch (e: Exception) {
        Log.e("MainActivity", "Error recargando menús", e)
    }
}
