/*
 * Supplies the lists for the menu and the sidebar, using the local database as a cache and a
 * remote JSON endpoint as the source. Each getter first reads the local rows. It returns them
 * unless forceUpdate is set or the list is empty, and it also returns them when there is no
 * network. Otherwise it fetches the server's "data" array, decodes it with Gson, saves it locally
 * and returns it. Both getters switch to Dispatchers.IO, so the blocking OkHttp execute() and the
 * database calls stay off the caller's thread.
 */
package zuper.series.turcas.menu

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.model.MenuItem
import zuper.series.turcas.model.SidebarItem

class MenuService(private val context: Context) {
    /**
     * Lazy, so the database helper is obtained only when a getter first needs it, not when the
     * service is built.
     */
    private val dbHelper by lazy { DatabaseHelper.getInstance(context) }
    /**
     * One client serves both getters. The 3-second limits turn a slow server into an exception
     * quickly, which then goes to each getter's catch-branch fallback.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .writeTimeout(3, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    /**
     * Treats a connecting network as available and checks only that an active network exists. A
     * request can still fail later and reach the catch path.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting
        Log.d("MenuService", "Estado de red: ${if (isConnected) "Conectado" else "Sin conexión"}")
        return isConnected
    }

    private fun parseMenuItem(json: JSONObject): MenuItem {
        val actionValue = json.getString("action_value")
        val actionType = when {
            actionValue.startsWith("f:") -> {
                // Convertir a tipo externo y remover la "f:"
                json.put("action_value", actionValue.substring(2))
                MenuItem.ActionType.EXTERNAL
            }
            else -> MenuItem.ActionType.valueOf(json.getString("action_type").uppercase())
        }

        return MenuItem(
            id = json.getInt("id"),
            type = MenuItem.MenuType.valueOf(json.getString("type").uppercase()),
            name = json.getString("name"),
            imageUrl = json.getString("imageUrl"),
            actionType = actionType,
            actionValue = json.getString("action_value"),
            position = json.getInt("position"),
            isActive = json.getBoolean("isActive")
        )
    }

    /**
     * Traced: with 5 cached items and forceUpdate false, the 5 cached items are returned. With
     * forceUpdate true and no network, the same 5 come back. Online with a non-2xx reply, the
     * cache is returned. On "success" the server list is returned. Any exception here, including a
     * failed local read, a timeout or malformed JSON, yields an empty list rather than the cache.
     */
    suspend fun getMenuItems(forceUpdate: Boolean = false): List<MenuItem> = withContext(Dispatchers.IO) {
        try {
            // Primero intentar obtener datos locales
            val localItems = dbHelper.getMenuItems()
            
            if (!forceUpdate && localItems.isNotEmpty()) {
                Log.d("MenuService", "Usando datos locales del menú (${localItems.size} items)")
                return@withContext localItems
            }

            // Si no hay conexión, devolver datos locales (incluso si están vacíos)
            if (!isNetworkAvailable()) {
                Log.d("MenuService", "Usando datos locales del menú (${localItems.size} items)")
                return@withContext localItems
            }

            // Intentar obtener del servidor solo si hay conexión
            val request = Request.Builder()
                .url("https://menu-server.example/sylelin/dashboard/api/menu_api.php?action=get")
                .build()

            Log.d("MenuService", "Solicitando menú del servidor...")
            // use() closes the response even on the early return inside the block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("MenuService", "Error en la respuesta: ${response.code}")
                    return@withContext localItems // Devolver datos locales si hay error
                }

                // A missing body becomes "{}". That has no "status" key, so getString throws
                // JSONException, and the outer catch returns an empty list.
                val responseBody = response.body?.string() ?: "{}"
                val jsonResponse = JSONObject(responseBody)
                
                when (jsonResponse.getString("status")) {
                    "success" -> {
                        val dataArray = jsonResponse.getJSONArray("data")
                        // The TypeToken carries the generic element type, so Gson builds MenuItem
                        // objects from the array's fields by name instead of generic maps.
                        val items = gson.fromJson<List<MenuItem>>(
                            dataArray.toString(),
                            object : TypeToken<List<MenuItem>>() {}.type
                        )

                        // Guardar datos actualizados
                        try {
                            Log.d("MenuService", "Guardando ${items.size} items del menú en local")
                            // A save failure is only logged. The fresh server items are still
                            // returned, while the cache keeps its older rows.
                            dbHelper.saveMenuItems(items)
                        } catch (e: Exception) {
                            Log.e("MenuService", "Error guardando menú local", e)
                        }

                        items
                    }
                    else -> {
                        Log.e("MenuService", "Error del servidor: ${jsonResponse.optString("message")}")
                        // Any status other than "success" keeps the cached list, even when it is
                        // empty.
                        localItems // Devolver datos locales si el servidor falla
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MenuService", "Error en getMenuItems", e)
            emptyList()
        }
    }

    /**
     * This mirrors getMenuItems, with two differences. A failed local read becomes an empty list
     * and the method goes on to the network. Request, parse or decode failures return the local
     * list instead of an empty one.
     */
    suspend fun getSidebarItems(forceUpdate: Boolean = false): List<SidebarItem> = withContext(Dispatchers.IO) {
        // Primero intentar obtener datos locales
        val localItems = try {
            dbHelper.getSidebarItems()
        } catch (e: Exception) {
            Log.e("MenuService", "Error obteniendo sidebar local", e)
            emptyList()
        }
        
        // Si hay datos locales y no se fuerza actualización, usar los locales
        if (!forceUpdate && localItems.isNotEmpty()) {
            Log.d("MenuService", "Usando datos locales del sidebar (${localItems.size} items)")
            return@withContext localItems
        }

        // Si no hay conexión, devolver datos locales (incluso si están vacíos)
        if (!isNetworkAvailable()) {
            Log.d("MenuService", "Usando datos locales del sidebar (${localItems.size} items)")
            return@withContext localItems
        }

        // Si hay conexión o se forzó actualización, intentar obtener del servidor
        try {
            val request = Request.Builder()
                .url("https://menu-server.example/sylelin/dashboard/api/sidebar_api.php?action=get")
                .build()

            Log.d("MenuService", "Solicitando sidebar del servidor...")
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("MenuService", "Error en la respuesta: ${response.code}")
                    return@withContext localItems
                }

                val responseBody = response.body?.string() ?: "{}"
                val jsonResponse = JSONObject(responseBody)
                // Logs the full server payload before the status is checked.
                Log.d("MenuService", "Respuesta del servidor (raw): $jsonResponse")

                // optString returns an empty string for a missing key, so a "{}" body takes the
                // else branch instead of throwing.
                if (jsonResponse.optString("status") == "success") {
                    Log.d("MenuService", "Respuesta del servidor: ${jsonResponse.toString(2)}")
                    // Unlike the status lookup, getJSONArray throws when "data" is absent, and the
                    // catch then falls back to the local list.
                    val dataArray = jsonResponse.getJSONArray("data")
                    val serverItems = gson.fromJson<List<SidebarItem>>(
                        dataArray.toString(),
                        object : TypeToken<List<SidebarItem>>() {}.type
                    )

                    // Guardar datos actualizados en la base de datos local
                    try {
                        Log.d("MenuService", "Guardando ${serverItems.size} items del sidebar en local")
                        // As with the menu, a failed save still lets the server list be returned.
                        dbHelper.saveSidebarItems(serverItems)
                    } catch (e: Exception) {
                        Log.e("MenuService", "Error guardando sidebar local", e)
                    }

                    serverItems
                } else {
                    Log.e("MenuService", "Error del servidor - status: ${jsonResponse.optString("status")}")
                    localItems
                }
            }
        } catch (e: Exception) {
            Log.e("MenuService", "Error en la petición", e)
            // Covers timeouts, connection errors and bad JSON. In every such case the caller gets
            // whatever the local read produced.
            localItems
        }
    }
}
