/*
 * Saves ad settings to the SQLite table ads_config and reads them back, using a database handle
 * supplied by the caller. saveConfig turns an AdsConfig into column values, stamps the current
 * time and inserts the row. getConfig returns the row with the newest stamp as an AdsConfig, or
 * null when the table is empty.
 */
package zuper.series.turcas.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import zuper.series.turcas.model.AdsConfig

class AdsConfigDao(private val db: SQLiteDatabase) {
    // Constants para el tag de logs
    private companion object {

        private const val TAG = "AdsConfigDao"
    }

    fun saveConfig(config: AdsConfig) {
        val values = ContentValues().apply {
            put("app_key", config.appKey)
            put("banner_id", config.bannerId)
            put("interstitial_id", config.interstitialId)
            put(
                "interstitial_frequency",
                config.interstitialFrequency
            )
            // The boolean is stored as 1 or 0, and getConfig treats only an exact 1 as true.
            put("test_mode", if (config.testMode) 1 else 0)
            // getConfig sorts on this millisecond stamp, so the most recent save is the one read
            // back.
            put("last_update", System.currentTimeMillis())
        }

        // If the table has a unique or primary key, CONFLICT_REPLACE overwrites the clashing row
        // instead of failing; without such a key, each save adds a row.
        db.insertWithOnConflict(
            "ads_config",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )

    }

    fun getConfig(): AdsConfig? {
        // Sorting by last_update in descending order with a limit of "1" means that of rows
        // stamped 1000 and 2000, only the 2000 row comes back.
        val cursor: Cursor = db.query(
            "ads_config",
            null,
            null,
            null,
            null,
            null,
            "last_update DESC",
            "1"
        )

        Log.d(TAG, "Consultando configuración de anuncios en DB...")

        // use closes the cursor even when getColumnIndexOrThrow throws because a column is
        // missing.
        return cursor.use {
            if (it.moveToFirst()) {
                AdsConfig(
                    appKey = it.getString(
                        it.getColumnIndexOrThrow(
                            "app_key"
                        )
                    ),
                    bannerId = it.getString(
                        it.getColumnIndexOrThrow(
                            "banner_id"
                        )
                    ),
                    interstitialId = it.getString(
                        it.getColumnIndexOrThrow(
                            "interstitial_id"
                        )
                    ),
                    interstitialFrequency = it.getInt(
                        it.getColumnIndexOrThrow(
                            "interstitial_frequency"
                        )
                    ),
                    testMode = it.getInt(
                        it.getColumnIndexOrThrow(
                            "test_mode"
                        )
                    ) == 1
                ).also { config ->
                    Log.d(TAG, """
                    === Datos encontrados en DB ===
                    AppKey: ${config.appKey}
                    BannerID: ${config.bannerId}
                    InterstitialID: ${config.interstitialId}
                    Frecuencia: ${config.interstitialFrequency}
                    TestMode: ${config.testMode}
                    ===========================
                """.trimIndent())
                }
            } else {
                Log.e(TAG, "No se encontró configuración en la DB")
                null
            }
        }
    }

}
