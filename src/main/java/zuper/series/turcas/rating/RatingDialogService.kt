/*
 * Keeps a one-row SQLite copy of the rating-dialog settings and refreshes it from a remote JSON
 * endpoint. updateConfigFromServer fetches on the IO dispatcher, builds a RatingDialogConfig with
 * a fallback for each field, and passes it to saveConfig, which updates the existing row or
 * inserts the first one inside a transaction. getConfig reads the first row back, or returns a
 * default RatingDialogConfig when the table is empty or the read fails. getConfig and saveConfig
 * share one ReentrantLock per instance, so on the same service a read and a save never overlap.
 */
package zuper.series.turcas.rating

import android.content.ContentValues
import android.content.Context
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.database.Cursor
import zuper.series.turcas.database.DatabaseHelper

class RatingDialogService(private val context: Context) {
    companion object {
        private const val TAG = "RatingDialogService"
        private const val MIN_UPDATE_INTERVAL = 24 * 60 * 60 * 1000 // 24 horas en ms
        private const val VERBOSE_LOGGING = false
        private const val TABLE_NAME = "rating_dialog_config"
        private const val COLUMN_ENABLED = "enabled"
        private const val COLUMN_TITLE = "title"
        private const val COLUMN_MESSAGE = "message"
        private const val COLUMN_POSITIVE_BUTTON = "positive_button"
        private const val COLUMN_NEGATIVE_BUTTON = "negative_button"
        private const val COLUMN_SHOW_FIRST_AT = "show_first_at"
        private const val COLUMN_SHOW_AGAIN_EVERY = "show_again_every"
        private const val COLUMN_MAX_TIMES = "max_times"
        private const val COLUMN_LAST_UPDATE = "last_update"
        private const val COLUMN_ID = "id"
    }

    private val dbHelper: DatabaseHelper = DatabaseHelper.getInstance(context)
    /**
     * Guards getConfig and saveConfig. Because it is reentrant, a thread already holding it can
     * call saveConfig without deadlocking. updateConfigFromServer takes it only through
     * saveConfig.
     */
    private val lock = ReentrantLock()
    /**
     * With these timeouts a single call can block for tens of seconds, which is why
     * updateConfigFromServer moves to Dispatchers.IO.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    fun getConfig(): RatingDialogConfig {
        lock.withLock {
            return try {
                val db = dbHelper.readableDatabase
                // No selection or ordering is given, so every row comes back and only the first is
                // used. With several rows, SQLite's return order decides which one wins.
                db.query(TABLE_NAME, null, null, null, null, null, null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val config = extractConfigFromCursor(cursor)
                        Log.d(TAG, """
                            Configuración actual del diálogo de valoración (desde BD):
                            - Habilitado: ${config.enabled}
                            - Título: ${config.title}
                            - Mensaje: ${config.message}
                            - Botón positivo: ${config.positiveButton}
                            - Botón negativo: ${config.negativeButton}
                            - Mostrar primero en: ${config.showFirstAt} visitas
                            - Mostrar de nuevo cada: ${config.showAgainEvery} visitas
                            - Máximo de veces: ${config.maxTimes}
                        """.trimIndent())
                        config
                    } else {
                        val defaultConfig = RatingDialogConfig()
                        Log.d(TAG, """
                                No hay configuración en BD, usando valores por defecto:
                                - Habilitado: ${defaultConfig.enabled}
                                - Título: ${defaultConfig.title}
                                - Mensaje: ${defaultConfig.message}
                                - Botón positivo: ${defaultConfig.positiveButton}
                                - Botón negativo: ${defaultConfig.negativeButton}
                                - Mostrar primero en: ${defaultConfig.showFirstAt} visitas
                                - Mostrar de nuevo cada: ${defaultConfig.showAgainEvery} visitas
                                - Máximo de veces: ${defaultConfig.maxTimes}
                            """.trimIndent())
                        defaultConfig
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a missing column reported by getColumnIndexOrThrow, is
                // logged and replaced with defaults instead of reaching the caller.
                Log.e(TAG, "Error al obtener la configuración de la base de datos", e)
                RatingDialogConfig()
            }
        }
    }

    /**
     * The cursor must already sit on a row. enabled is stored as an integer and only 1 counts as
     * true, so a stored 2 reads as disabled.
     */
    private fun extractConfigFromCursor(cursor: Cursor): RatingDialogConfig {
        return RatingDialogConfig(
            enabled = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ENABLED)) == 1,
            title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)),
            message = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE)),
            positiveButton = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_POSITIVE_BUTTON)),
            negativeButton = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NEGATIVE_BUTTON)),
            showFirstAt = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SHOW_FIRST_AT)),
            showAgainEvery = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SHOW_AGAIN_EVERY)),
            maxTimes = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_MAX_TIMES))
        )
    }

    private fun createAndSaveDefaultConfig(): RatingDialogConfig {
        val defaultConfig = RatingDialogConfig()
        saveConfig(defaultConfig)
        return defaultConfig
    }

    /**
     * Writes every field plus a timestamp. Errors are logged and swallowed, so the caller gets no
     * signal whether the row was stored.
     */
    fun saveConfig(config: RatingDialogConfig) {
        lock.withLock {
            val db = dbHelper.writableDatabase
            val values = ContentValues().apply {
                put(COLUMN_ENABLED, if (config.enabled) 1 else 0)
                put(COLUMN_TITLE, config.title)
                put(COLUMN_MESSAGE, config.message)
                put(COLUMN_POSITIVE_BUTTON, config.positiveButton)
                put(COLUMN_NEGATIVE_BUTTON, config.negativeButton)
                put(COLUMN_SHOW_FIRST_AT, config.showFirstAt)
                put(COLUMN_SHOW_AGAIN_EVERY, config.showAgainEvery)
                put(COLUMN_MAX_TIMES, config.maxTimes)
                // Integer division truncates to whole seconds, e.g. 5999 ms is stored as 5.
                put(COLUMN_LAST_UPDATE, System.currentTimeMillis() / 1000) // Guardar en segundos
            }
            
            // The existence check and the write form one unit. endTransaction in the finally block
            // rolls back unless setTransactionSuccessful was reached.
            db.beginTransaction()
            try {
                // Primero verificamos si ya existe un registro
                db.query(TABLE_NAME, arrayOf(COLUMN_ID), null, null, null, null, null).use { cursor ->
                    val exists = cursor.moveToFirst()

                    if (exists) {
                        // Si existe, actualizamos
                        db.update(TABLE_NAME, values, "$COLUMN_ID = ?", arrayOf(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)).toString()))
                    } else {
                        // Si no existe, insertamos
                        db.insert(TABLE_NAME, null, values)
                    }
                }
                
                // Reached only if update or insert did not throw. Otherwise the catch skips it and
                // the finally rolls the transaction back.
                db.setTransactionSuccessful()
                Log.d(TAG, "Configuración guardada correctamente")
            } catch (e: Exception) {
                Log.e(TAG, "Error al guardar la configuración", e)
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Returns the config that was saved, or null on a non-2xx status, a success flag that is not
     * true, or any exception.
     */
    suspend fun updateConfigFromServer(): RatingDialogConfig? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("https://ratings.example/dashboard/api/rating_dialog_api.php?action=get")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e(TAG, "Error en la respuesta del servidor: ${response.code}")
                    // The labelled return exits the whole withContext block from inside use, which
                    // still closes the response.
                    return@withContext null
                }

                // A missing body becomes "{}". It has no success key, so the next check returns
                // null.
                val responseBody = response.body?.string() ?: "{}"
                val json = JSONObject(responseBody)

                // success must be a JSON true. If it is missing, false or not a boolean, nothing
                // is saved.
                if (!json.optBoolean("success", false)) {
                    Log.e(TAG, "Respuesta no exitosa del servidor")
                    return@withContext null
                }

                // getJSONObject throws when data is missing or not an object, and the catch below
                // turns that into null. The fields themselves fall back one by one:
                // {"data":{"title":"X"}} gives title X, showFirstAt 3, showAgainEvery 2 and
                // maxTimes 5.
                val data = json.getJSONObject("data")
                val newConfig = RatingDialogConfig(
                    enabled = data.optBoolean("enabled", true),
                    title = data.optString("title", "Valora nuestra app"),
                    message = data.optString("message", "Tu opinión es importante para nosotros. ¿Te gustaría valorar la app?"),
                    positiveButton = data.optString("positive_button", "Aceptar"),
                    negativeButton = data.optString("negative_button", "Ahora no"),
                    showFirstAt = data.optInt("show_first_at", 3),
                    showAgainEvery = data.optInt("show_again_every", 2),
                    maxTimes = data.optInt("max_times", 5)
                )

                // Guardar la nueva configuración
                saveConfig(newConfig)
                // saveConfig handles its own errors, so this log and the returned config appear
                // even when the database write was rolled back.
                Log.d(TAG, "Configuración actualizada y guardada desde el servidor")
                return@withContext newConfig
            }
        } catch (e: Exception) {
            // Network, HTTP and JSON parsing failures all end here, and the stored config is left
            // unchanged.
            Log.e(TAG, "Error actualizando configuración del diálogo", e)
            return@withContext null
        }
    }
}
