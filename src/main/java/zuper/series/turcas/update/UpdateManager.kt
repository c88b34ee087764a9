/*
 * Compares a version read from a remote JSON endpoint with the newest local version row, and
 * refreshes ads, sessions, menu and startup-message data when the server's version is higher.
 * checkForUpdates runs on the IO dispatcher and turns any network, parse or database failure into
 * UpdateInfo(false). syncAllData catches its own errors, so an update is still reported after a
 * failed sync.
 */
package zuper.series.turcas.update

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import zuper.series.turcas.dashboard.DashboardSync
import zuper.series.turcas.database.AppRepository
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.menu.MenuService
import zuper.series.turcas.services.AdsConfigService

class UpdateManager(
    private val context: Context,
    private val dbHelper: DatabaseHelper,
    private val adsConfigService: AdsConfigService
) {
    /**
     * newVersion stays 0 unless hasUpdate is true.
     */
    data class UpdateInfo(
        val hasUpdate: Boolean,
        val newVersion: Long = 0L
    )

    suspend fun checkForUpdates(): UpdateInfo = withContext(Dispatchers.IO) {
        try {
            Log.d("UpdateManager", "Verificando actualizaciones en: https://updates.example/dashboard/api/get_version.php")
            val response = URL("https://updates.example/dashboard/api/get_version.php").readText()
            Log.d("UpdateManager", "Respuesta del servidor: $response")
            
            val jsonResponse = JSONObject(response)
            // A missing success key throws and lands in the catch below, just as false does.
            if (!jsonResponse.getBoolean("success")) {
                Log.e("UpdateManager", "Error en respuesta del servidor")
                return@withContext UpdateInfo(false)
            }
            
            // A non-numeric version string makes toLong below throw, which yields no update.
            val serverVersion = jsonResponse.getString("version_number")
            val currentVersion = getCurrentVersion()

            Log.d("UpdateManager", """
                    === Verificación de Versión ===
                    Versión Actual: $currentVersion
                    Versión Servidor: $serverVersion
                    ===========================
                """.trimIndent())

            // For example, a stored 5 and a server "7" give 7 > 5, so data is synced and
            // UpdateInfo(true, 7) is returned. A server "5" skips the sync.
            if (serverVersion.toLong() > currentVersion) {
                syncAllData()
                UpdateInfo(true, serverVersion.toLong())
            } else {
                UpdateInfo(false)
            }
        } catch (e: Exception) {
            Log.e("UpdateManager", "Error verificando actualizaciones", e)
            UpdateInfo(false)
        }
    }

    /**
     * One try covers every step, so an exception in one step skips all the later ones.
     */
    private suspend fun syncAllData() = withContext(Dispatchers.IO) {
        try {
            Log.d("UpdateManager", "Iniciando sincronización completa...")
            
            // Sincronizar configuración de anuncios
            adsConfigService.updateFromServer()
            
            // Sincronizar otros datos
            syncSessions()
            syncMenu()
            syncStartupMessages()
            
            Log.d("UpdateManager", "Sincronización completa finalizada")
        } catch (e: Exception) {
            Log.e("UpdateManager", "Error en sincronización", e)
        }
    }

    /**
     * This takes the row with the highest id. An empty table or a database error gives 0, so any
     * positive server version counts as newer.
     */
    private fun getCurrentVersion(): Long {
        return try {
            val db = dbHelper.readableDatabase
            val cursor = db.query(
                "versions",
                arrayOf("version_number"),
                null,
                null,
                null,
                null,
                "id DESC",
                "1"
            )
            
            cursor.use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
        } catch (e: Exception) {
            Log.e("UpdateManager", "Error obteniendo versión actual", e)
            0L
        }
    }

    private suspend fun syncSessions() {
        AppRepository(context).syncSessions()
    }

    private suspend fun syncMenu() {
        val menuService = MenuService(context)
        menuService.getMenuItems(true)
        menuService.getSidebarItems(true)
    }

    private suspend fun syncStartupMessages() {
        // Nothing is saved when the startup message is null.
        DashboardSync(context).getStartupMessage()?.let { dbHelper.saveStartupMessage(it) }
    }
}
