/*
 * Keeps locally stored dashboard content in step with a remote panel. checkForUpdates reads the
 * server's version and compares it with the stored one. When they differ, it runs syncData, which
 * refreshes sessions, menu, sidebar, startup message, ads settings and rating-dialog settings in
 * that order, then cleans old data, and stores the new version only when every step succeeded. The
 * remaining public methods serve callers from the database or MenuService, except
 * getStartupMessage, which fetches the message live without storing it. Network and database work
 * runs on Dispatchers.IO through one shared OkHttpClient, and checkForUpdates and
 * getStartupMessage turn failures into default results instead of throwing.
 */
package zuper.series.turcas.dashboard

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.menu.MenuService
import zuper.series.turcas.model.MenuItem
import zuper.series.turcas.model.SessionData
import zuper.series.turcas.model.SidebarItem
import zuper.series.turcas.model.StartupMessage
import zuper.series.turcas.rating.RatingDialogManager
import zuper.series.turcas.rating.RatingDialogService
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.session.SessionManager

class DashboardSync(private val context: Context) {
    private val sessionManager = SessionManager(context)
    private val dbHelper = DatabaseHelper.getInstance(context)
    /**
     * One client is shared by every request in this class, each limited to 30 seconds to connect
     * and 30 seconds between reads, so a stalled panel makes a call fail after that time rather
     * than hang.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val menuService = MenuService(context)
    private val adsConfigService = AdsConfigService(context)
    private val ratingDialogService = RatingDialogService(context)

    /**
     * Never throws to the caller: an HTTP error, a null or malformed body, or a missing "success"
     * or "version_number" key all end in UpdateInfo(hasUpdate = false).
     */
    suspend fun checkForUpdates(): UpdateInfo = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Verificando actualizaciones...")
            val request = Request.Builder()
                .url("https://panel.example/dashboard/api/get_version.php")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "Error en la respuesta del servidor: ${response.code}")
                    return@withContext UpdateInfo(hasUpdate = false)
                }

                val responseBody = response.body?.string()
                Log.d(TAG, "Respuesta del servidor: $responseBody")
                
                // A null body becomes "{}", which has no "success" key, so getBoolean throws and
                // the outer catch returns no update.
                val jsonResponse = JSONObject(responseBody ?: "{}")

                if (jsonResponse.getBoolean("success")) {
                    val newVersionNumber = jsonResponse.getString("version_number")
                    // The comparison is plain string inequality, not ordering: with a stored
                    // "1.10" and a server "1.9", the versions differ, so this counts as an update
                    // and a full sync runs.
                    val localVersion = getLocalVersion()
                    
                    // Solo actualizar si la versión es diferente
                    if (newVersionNumber != localVersion) {
                        Log.d(TAG, "Nueva versión detectada: $newVersionNumber, actualizando datos...")
                        // Sincronizar datos y guardar la nueva versión solo si se sincronizaron;
                        // si no, la próxima verificación lo intenta de nuevo
                        if (syncData()) {
                            saveLocalVersion(newVersionNumber)
                        }
                        
                        // hasUpdate is true here even when syncData returned false, so callers
                        // still see the new version and its flags. optString and optBoolean fill
                        // in "" and false when the server leaves those keys out.
                        return@withContext UpdateInfo(
                            hasUpdate = true,
                            newVersion = newVersionNumber,
                            forceUpdate = jsonResponse.optBoolean("force_update", false),
                            updateUrl = jsonResponse.optString("update_url", ""),
                            message = jsonResponse.optString("message", "")
                        )
                    } else {
                        Log.d(TAG, "No hay cambios de versión, omitiendo actualización")
                        return@withContext UpdateInfo(hasUpdate = false)
                    }
                }

                // Reached when the server answers with success set to false.
                UpdateInfo(hasUpdate = false)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando actualizaciones", e)
            UpdateInfo(hasUpdate = false)
        }
    }

    /**
     * Each step has its own try so one failure cannot stop the ones after it. Most steps also
     * catch internally, so their flags usually stay true; a failed sessions fetch clears its flag.
     * The result is true only when every step succeeded.
     */
    private suspend fun syncData(): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Iniciando sincronización de datos...")
            
            // Actualizar sesiones
            val sessionsUpdated = try {
                updateSessions()
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error sincronizando sesiones", e)
                false
            }
            
            // Actualizar menú
            val menuUpdated = try {
                updateMenu()
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error sincronizando menú", e)
                false
            }
            
            // Actualizar sidebar
            val sidebarUpdated = try {
                updateSidebar()
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error sincronizando sidebar", e)
                false
            }
            
            // Actualizar mensajes de inicio
            val messagesUpdated = try {
                updateStartupMessages()
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error sincronizando mensajes de inicio", e)
                false
            }
            
            // Actualizar configuración de anuncios
            val adsConfigUpdated = try {
                Log.d(TAG, "Actualizando configuración de anuncios...")
                // A false return only means nothing changed; like true, it leaves the flag set.
                // Only an exception clears it.
                val updated = adsConfigService.updateFromServer()
                if (updated) {
                    Log.d(TAG, "Configuración de anuncios actualizada correctamente")
                } else {
                    Log.d(TAG, "No fue necesario actualizar la configuración de anuncios")
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error sincronizando configuración de anuncios", e)
                false
            }
            
            // Actualizar configuración del diálogo de valoración
            val ratingConfigUpdated = try {
                Log.d(TAG, "Actualizando configuración del diálogo de valoración...")
                // A null config is still treated as success for this step. Only a non-null config
                // is passed on to the RatingDialogManager singleton.
                val config = ratingDialogService.updateConfigFromServer()
                if (config != null) {
                    // Actualizar la configuración en el RatingDialogManager
                    val ratingDialogManager = RatingDialogManager.getInstance(context)
                    ratingDialogManager.updateConfig(config)
                    Log.d(TAG, "Configuración del diálogo de valoración actualizada correctamente")
                } else {
                    Log.d(TAG, "No se pudo actualizar la configuración del diálogo de valoración")
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error sincronizando configuración del diálogo de valoración", e)
                false
            }
            
            // Limpiar datos antiguos
            try {
                // Runs after all refresh steps whatever their outcome. Its failure is logged but
                // does not feed into the result below.
                dbHelper.cleanOldData()
            } catch (e: Exception) {
                Log.e(TAG, "Error limpiando datos antiguos", e)
            }
            
            // Determinar el resultado
            val allSuccessful = sessionsUpdated && menuUpdated && sidebarUpdated && 
                               messagesUpdated && adsConfigUpdated && ratingConfigUpdated
            
            Log.d(TAG, "Sincronización de datos completada. Resultado: ${if (allSuccessful) "Éxito" else "Parcial"}")
            allSuccessful
        } catch (e: Exception) {
            // Only reached if something escapes the per-step catches; the sync is then reported as
            // failed.
            Log.e(TAG, "Error general en sincronización de datos", e)
            false
        }
    }

    /**
     * Catches everything itself, so its step in syncData always counts as successful.
     */
    private suspend fun updateStartupMessages() {
        withContext(Dispatchers.IO) {
            try {
                // El mensaje se actualiza al llamar a syncStartupMessage
                syncStartupMessage()
            } catch (e: Exception) {
                Log.e(TAG, "Error actualizando mensajes de inicio", e)
            }
        }
    }

    private suspend fun updateSidebar() {
        withContext(Dispatchers.IO) {
            try {
                // Actualizar desde el servidor
                val sidebarItems = menuService.getSidebarItems(true)
                Log.d(TAG, "Sidebar actualizado: ${sidebarItems.size} items")
            } catch (e: Exception) {
                Log.e(TAG, "Error actualizando sidebar", e)
            }
        }
    }

    /**
     * Only the request runs inside the IO block. Parsing and database writes follow in the
     * caller's context, which is IO when reached through updateStartupMessages.
     */
    private suspend fun syncStartupMessage() {
        try {
            val response = withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url("https://panel.example/dashboard/api/startup_message_api.php?action=get")
                    .build()
                client.newCall(request).execute()
            }

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "{}"
                val jsonData = JSONObject(responseBody)
                
                // When success is false or missing, the stored message is left as it was. Only a
                // successful answer replaces the table's contents.
                if (jsonData.optBoolean("success", false)) {
                    val data = jsonData.optJSONObject("data")
                    
                    // Primero limpiamos los mensajes existentes
                    dbHelper.writableDatabase.delete("startup_messages", null, null)
                    
                    // Si hay un mensaje nuevo, lo guardamos
                    if (data != null) {
                        val message = StartupMessage(
                            id = data.getInt("id"),
                            title = data.optString("title"),
                            message = data.getString("message"),
                            showDontShowAgain = data.getBoolean("show_dont_show_again"),
                            enabled = data.getBoolean("enabled"),
                            active = data.optBoolean("active", true)
                        )
                        dbHelper.saveStartupMessage(message)
                    } else {
                        Log.d(TAG, "No hay mensaje activo, tabla limpiada")
                    }
                }
            } else {
                // Reading the body closes a successful response; this one is closed here
                response.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing startup message", e)
        }
    }

    /**
     * Unlike the other update helpers, this one rethrows after logging, so syncData can record the
     * failure.
     */
    private suspend fun updateSessions() = withContext(Dispatchers.IO) {
        Log.d(TAG, "Iniciando actualización de sesiones...")
        try {
            val request = Request.Builder()
                .url("https://panel.example/dashboard/api/sessions_api.php?action=get_sessions")
                .get()
                .addHeader("Content-Type", "application/json")
                .build()

            // The body is read before the status check, so error responses are logged as well. The
            // use block closes the response on every path.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                Log.d(TAG, "Respuesta de sesiones: $responseBody")
                
                if (response.isSuccessful) {
                    // A null body becomes an empty string, which JSONObject rejects with a
                    // JSONException; that exception is rethrown.
                    val jsonResponse = JSONObject(responseBody ?: "")
                    // When success is false, nothing is written and no exception is thrown, so
                    // syncData still counts this step as successful.
                    if (jsonResponse.getBoolean("success")) {
                        val sessionsArray = jsonResponse.getJSONObject("data").getJSONArray("sessions")
                        val sessions = ArrayList<SessionData>()
                        
                        // Obtener la versión del primer objeto
                        val firstSession = sessionsArray.getJSONObject(0)
                        val version = firstSession.getString("version_number")
                        
                        for (i in 0 until sessionsArray.length()) {
                            val sessionJson = sessionsArray.getJSONObject(i)
                            val session = SessionData(
                                type = sessionJson.getString("type"),
                                content = sessionJson.getString("content"),
                                reference = sessionJson.getString("reference"),
                                name = sessionJson.getString("name"),
                                isMain = sessionJson.getString("is_main") == "1"
                            )
                            sessions.add(session)
                        }
                        // The whole parsed list is handed over in one call. A JSON error in any
                        // element throws before this point, so nothing from that response is
                        // stored.
                        dbHelper.updateSessions(version, sessions)
                    }
                } else {
                    throw IOException("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error actualizando sesiones", e)
            throw e
        }
    }

    /**
     * Reads is_main with getInt, so a non-numeric value throws a JSONException instead of counting
     * as false.
     */
    private fun parseSessionsFromJson(sessionsArray: JSONArray): List<SessionData> {
        val sessions = mutableListOf<SessionData>()
        for (i in 0 until sessionsArray.length()) {
            val sessionObj = sessionsArray.getJSONObject(i)
            val session = SessionData(
                name = sessionObj.getString("name"),
                type = sessionObj.getString("type"),
                content = sessionObj.getString("content"),
                reference = sessionObj.getString("reference"),
                isMain = sessionObj.getInt("is_main") == 1
            )
            sessions.add(session)
        }
        return sessions
    }

    /**
     * Errors are logged and swallowed. A missing "data" object throws inside the try and leaves
     * the session settings unchanged.
     */
    private suspend fun updatePreferences() {
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://panel.example/dashboard/api/update_app_settings.php?action=get_preferences")
                    .get()
                    .addHeader("Content-Type", "application/json")
                    .build()

                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val responseBody = response.body?.string()
                        Log.d(TAG, "Respuesta de preferencias: $responseBody")
                        val jsonObject = JSONObject(responseBody ?: "{}")
                        if (jsonObject.optBoolean("success", false)) {
                            val dataObject = jsonObject.getJSONObject("data")
                            sessionManager.setNotificationsEnabled(
                                dataObject.optBoolean("notifications_enabled", true))
                            // The last-sync marker is set only after a successful answer, never on
                            // HTTP errors or when success is false.
                            sessionManager.updateLastSync()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error syncing preferences", e)
            }
        }
    }

    fun getMainUrl(): String {
        // Returns an empty string when the database has no main session.
        return dbHelper.getMainSession()?.content ?: ""
    }

    fun getMainSession(): SessionData? {
        return dbHelper.getMainSession()
    }

    fun getSessionByReference(reference: String): SessionData? {
        return dbHelper.getSessionByReference(reference)
    }

    private suspend fun updateMenu() {
        withContext(Dispatchers.IO) {
            try {
                // The returned items are discarded. This call is made for its refresh inside
                // MenuService, and failures are logged so the menu step always counts as
                // successful.
                menuService.getMenuItems(true)
            } catch (e: Exception) {
                Log.e(TAG, "Error syncing menu", e)
            }
        }
    }

    /**
     * Unlike the update helpers, this read and the sidebar read below do not catch, so exceptions
     * from MenuService reach the caller.
     */
    suspend fun getMenuItems(): List<MenuItem> = withContext(Dispatchers.IO) {
        menuService.getMenuItems()
    }

    suspend fun getSidebarItems(): List<SidebarItem> = withContext(Dispatchers.IO) {
        menuService.getSidebarItems()
    }

    /**
     * Fetches the same endpoint as syncStartupMessage but only parses the answer and never touches
     * the database. Every failure path falls through to the final null.
     */
    suspend fun getStartupMessage(): StartupMessage? = withContext(Dispatchers.IO) {
        try {
            val response = withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url("https://panel.example/dashboard/api/startup_message_api.php?action=get")
                    .build()
                client.newCall(request).execute()
            }

            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: "{}"
                val jsonData = JSONObject(responseBody)
                
                if (jsonData.optBoolean("success", false)) {
                    val data = jsonData.optJSONObject("data")
                    // Returns null both when the server has no active message and, through the
                    // catch below, when a required field is missing.
                    return@withContext if (data != null) {
                        StartupMessage(
                            id = data.getInt("id"),
                            title = data.optString("title"),
                            message = data.getString("message"),
                            showDontShowAgain = data.getBoolean("show_dont_show_again"),
                            enabled = data.getBoolean("enabled"),
                            active = data.optBoolean("active", true)
                        )
                    } else null
                }
            } else {
                // Reading the body closes a successful response; this one is closed here
                response.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo mensaje de inicio", e)
        }
        null
    }

    /**
     * Uses "0" as the result for every failure: HTTP error, success not true, bad JSON or a
     * network exception.
     */
    private suspend fun getServerVersion(): String = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://panel.example/dashboard/api/get_version.php?action=get_version")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "Error en la respuesta: ${response.code}")
                    return@withContext "0"
                }

                val responseBody = response.body?.string() ?: "{}"
                val jsonResponse = JSONObject(responseBody)

                if (jsonResponse.optBoolean("success", false)) {
                    return@withContext jsonResponse.getString("version_number")
                } else {
                    Log.e(TAG, "Respuesta no exitosa del servidor")
                    return@withContext "0"
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo versión del servidor", e)
            return@withContext "0"
        }
    }

    private suspend fun getLocalVersion(): String = withContext(Dispatchers.IO) {
        // Reads the version stored by saveLocalVersion; checkForUpdates compares it with the
        // server's value by string inequality.
        return@withContext dbHelper.getSavedVersion()
    }

    /**
     * Called only from checkForUpdates, and only after syncData reports that every step succeeded.
     */
    private suspend fun saveLocalVersion(newVersion: String) = withContext(Dispatchers.IO) {
        dbHelper.saveVersion(newVersion)
    }

    companion object {
        private const val TAG = "DashboardSync"
    }
}
