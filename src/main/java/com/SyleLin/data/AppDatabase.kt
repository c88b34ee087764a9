/*
 * Keeps a local SQLite cache behind SQLiteOpenHelper, with five tables: app configuration, HTML
 * pages keyed by URL, plantilla key-to-URL pairs, sessions, and version strings. Every save gets
 * the writable database and inserts with CONFLICT_REPLACE. Where a column is UNIQUE (url,
 * plantilla_key, reference), saving the same value again swaps out the old row. The config and
 * versions tables have no such column, so they gain one row per save and are read back
 * newest-first by id. Reads use parameterized exact-match or newest-row queries and close their
 * cursors through use.
 */
package com.SyleLin.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import zuper.series.turcas.model.SessionData

class AppDatabase(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Table and column names are shared by the schema in onCreate and by every query and
     * ContentValues key below, so renaming one constant changes both the stored schema and its
     * accessors.
     */
    companion object {
        private const val DATABASE_NAME    = "app_cache.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs the next
         * time a database is opened.
         */
        private const val DATABASE_VERSION = 2

        private const val TABLE_CONFIG = "config"
        private const val TABLE_HTML_CACHE = "html_cache"
        private const val TABLE_PLANTILLAS = "plantillas"
        private const val TABLE_SESSIONS    = "sessions"
        private const val TABLE_VERSIONS = "versions"

        private const val COLUMN_ID = "id"
        private const val COLUMN_VERSION = "version"
        private const val COLUMN_CONFIG_DATA = "config_data"
        private const val COLUMN_URL = "url"
        private const val COLUMN_HTML_CONTENT = "html_content"
        private const val COLUMN_PLANTILLA_KEY = "plantilla_key"
        private const val COLUMN_PLANTILLA_URL = "plantilla_url"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_UPDATED_AT = "updated_at"

        private const val COLUMN_TYPE = "type"
        private const val COLUMN_CONTENT = "content"
        private const val COLUMN_REFERENCE = "reference"
        private const val COLUMN_NAME       = "name"
        private const val COLUMN_IS_MAIN    = "is_main"
        private const val COLUMN_ORDER_INDEX = "order_index"
    }

    /**
     * created_at and updated_at in the first three tables default to CURRENT_TIMESTAMP text. The
     * save methods overwrite updated_at with epoch milliseconds, so after a save that column holds
     * an integer while created_at keeps the text default.
     */
    override fun onCreate(db: SQLiteDatabase) {
        val createConfigTable = """
            CREATE TABLE $TABLE_CONFIG (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_VERSION TEXT NOT NULL,
                $COLUMN_CONFIG_DATA TEXT NOT NULL,
                $COLUMN_CREATED_AT DATETIME DEFAULT CURRENT_TIMESTAMP,
                $COLUMN_UPDATED_AT DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """
        db.execSQL(createConfigTable)

        val createHtmlCacheTable = """
            CREATE TABLE $TABLE_HTML_CACHE (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_URL TEXT UNIQUE NOT NULL,
                $COLUMN_HTML_CONTENT TEXT NOT NULL,
                $COLUMN_CREATED_AT DATETIME DEFAULT CURRENT_TIMESTAMP,
                $COLUMN_UPDATED_AT DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """
        db.execSQL(createHtmlCacheTable)

        val createPlantillasTable = """
            CREATE TABLE $TABLE_PLANTILLAS (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_PLANTILLA_KEY TEXT UNIQUE NOT NULL,
                $COLUMN_PLANTILLA_URL TEXT NOT NULL,
                $COLUMN_CREATED_AT DATETIME DEFAULT CURRENT_TIMESTAMP,
                $COLUMN_UPDATED_AT DATETIME DEFAULT CURRENT_TIMESTAMP
            )
        """
        db.execSQL(createPlantillasTable)


        // reference is UNIQUE, so saveSession replaces an existing session with the same
        // reference; SQLite lets several NULL references coexist. Timestamps in this table and in
        // versions are declared INTEGER and hold milliseconds.
        val createSessionsTable = """
            CREATE TABLE $TABLE_SESSIONS (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_NAME TEXT NOT NULL,
                $COLUMN_TYPE TEXT NOT NULL,
                $COLUMN_CONTENT TEXT NOT NULL,
                $COLUMN_REFERENCE TEXT UNIQUE,
                $COLUMN_IS_MAIN INTEGER DEFAULT 0,
                $COLUMN_ORDER_INDEX INTEGER DEFAULT 0,
                $COLUMN_CREATED_AT INTEGER,
                $COLUMN_UPDATED_AT INTEGER
            )
        """
        db.execSQL(createSessionsTable)

        val createVersionsTable = """
            CREATE TABLE $TABLE_VERSIONS (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_VERSION TEXT NOT NULL,
                $COLUMN_CREATED_AT INTEGER
            )
        """
        db.execSQL(createVersionsTable)
    }

    /**
     * Every table is dropped and rebuilt, so all cached config, HTML, plantillas, sessions and
     * versions are lost on an upgrade from any older version, whatever oldVersion is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_SESSIONS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_CONFIG")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_HTML_CACHE")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_PLANTILLAS")
        db.execSQL("DROP TABLE IF EXISTS $TABLE_VERSIONS")
        onCreate(db)
    }

    fun saveConfig(version: String, configData: String) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_VERSION, version)
            put(COLUMN_CONFIG_DATA, configData)
            put(COLUMN_UPDATED_AT, System.currentTimeMillis())
        }

        // config has no unique column besides id, so REPLACE never fires here and each call
        // appends a row; getConfig returns only the newest one.
        db.insertWithOnConflict(TABLE_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getConfig(): Pair<String, String>? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_CONFIG, arrayOf(COLUMN_VERSION, COLUMN_CONFIG_DATA),
            null, null, null, null, "id DESC", "1"
        )

        return cursor.use {
            if (it.moveToFirst()) {
                val version = it.getString(it.getColumnIndexOrThrow(COLUMN_VERSION))
                val configData = it.getString(it.getColumnIndexOrThrow(COLUMN_CONFIG_DATA))
                Pair(version, configData)
            } else {
                null
            }
        }
    }

    // Métodos para html_cache
    fun saveHtmlCache(url: String, htmlContent: String) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_URL, url)
            put(COLUMN_HTML_CONTENT, htmlContent)
            put(COLUMN_UPDATED_AT, System.currentTimeMillis())
        }

        // url is UNIQUE, so a second save for the same URL deletes the old row and inserts a new
        // one with a fresh id and a reset created_at.
        db.insertWithOnConflict(TABLE_HTML_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getHtmlCache(url: String): String? {
        val db = this.readableDatabase
        // Because url is UNIQUE, at most one row can match and moveToFirst yields it or null.
        val cursor = db.query(
            TABLE_HTML_CACHE,
            arrayOf(COLUMN_HTML_CONTENT),
            "$COLUMN_URL = ?",
            arrayOf(url),
            null, null, null
        )

        return cursor.use {
            if (it.moveToFirst()) {
                it.getString(it.getColumnIndexOrThrow(COLUMN_HTML_CONTENT))
            } else {
                null
            }
        }
    }

    fun savePlantilla(key: String, url: String) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_PLANTILLA_KEY, key)
            put(COLUMN_PLANTILLA_URL, url)
            put(COLUMN_UPDATED_AT, System.currentTimeMillis())
        }

        // plantilla_key is UNIQUE, so this works as an upsert: the latest URL saved for a key
        // wins.
        db.insertWithOnConflict(TABLE_PLANTILLAS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getPlantillaUrl(key: String): String? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_PLANTILLAS,
            arrayOf(COLUMN_PLANTILLA_URL),
            "$COLUMN_PLANTILLA_KEY = ?",
            arrayOf(key),
            null,
            null,
            null
        )

        return cursor.use {
            if (it.moveToFirst()) {
                it.getString(it.getColumnIndexOrThrow(COLUMN_PLANTILLA_URL))
            } else {
                null
            }
        }
    }

    // Default age is seven days
    fun clearOldCache(maxAgeMillis: Long = 604800000L) {
        val db = this.writableDatabase
        // Example: with now = 1000000000000 the cutoff is 999395200000, and only rows whose
        // updated_at is below that are removed. The cutoff is bound as a string, but updated_at is
        // declared DATETIME and so has numeric affinity, and SQLite therefore compares the two as
        // numbers.
        val cutoff = System.currentTimeMillis() - maxAgeMillis
        // Only html_cache is pruned; the other tables keep their rows.
        db.delete(TABLE_HTML_CACHE, "$COLUMN_UPDATED_AT < ?", arrayOf(cutoff.toString()))
    }

    fun saveSession(session: SessionData) {
        val db = this.writableDatabase
        // order_index and created_at are not put, so each saved session gets order_index 0 from
        // the column default and a NULL created_at.
        val values = ContentValues().apply {
            put(COLUMN_NAME,     session.name)
            put(COLUMN_TYPE,     session.type)
            put(COLUMN_CONTENT,  session.content)
            put(COLUMN_REFERENCE, session.reference)
            put(COLUMN_IS_MAIN,  if (session.isMain) 1 else 0)
            put(COLUMN_UPDATED_AT, System.currentTimeMillis())
        }
        // A save with an existing reference removes that row first. Other rows keep their is_main
        // flag, so more than one session can be marked main.
        db.insertWithOnConflict(TABLE_SESSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getMainSession(): SessionData? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_SESSIONS, null,
            "$COLUMN_IS_MAIN = 1", null, null, null, null
        )
        return cursor.use {
            if (it.moveToFirst()) {
                val name = it.getString(it.getColumnIndexOrThrow(COLUMN_NAME))
                val type = it.getString(it.getColumnIndexOrThrow(COLUMN_TYPE))
                val content = it.getString(it.getColumnIndexOrThrow(COLUMN_CONTENT))
                val reference = it.getString(it.getColumnIndexOrThrow(COLUMN_REFERENCE))
                SessionData(
                    type = type,
                    content = content,
                    reference = reference,
                    name = name,
                    isMain = true
                )
            } else null
        }
    }

    fun getAllSessions(): List<SessionData> {
        val sessions = mutableListOf<SessionData>()
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_SESSIONS, null, null, null, null, null, "$COLUMN_ORDER_INDEX ASC"
        )
        cursor.use {
            while (it.moveToNext()) {
                val name = it.getString(it.getColumnIndexOrThrow(COLUMN_NAME))
                val type = it.getString(it.getColumnIndexOrThrow(COLUMN_TYPE))
                val content = it.getString(it.getColumnIndexOrThrow(COLUMN_CONTENT))
                val reference = it.getString(it.getColumnIndexOrThrow(COLUMN_REFERENCE))
                // is_main is stored as 0 or 1, so any other value reads as false.
                val isMain = it.getInt(it.getColumnIndexOrThrow(COLUMN_IS_MAIN)) == 1
                sessions.add(
                    SessionData(
                        type = type,
                        content = content,
                        reference = reference,
                        name = name,
                        isMain = isMain
                    )
                )
            }
        }
        return sessions
    }

    fun getLastVersion(): String? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_VERSIONS, arrayOf(COLUMN_VERSION), null, null, null, null, "id DESC", "1"
        )
        return cursor.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(COLUMN_VERSION)) else null
        }
    }

    fun saveVersion(version: String) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_VERSION, version)
            put(COLUMN_CREATED_AT, System.currentTimeMillis())
        }
        // versions has no unique column besides id, so each call appends a row and keeps the full
        // history; getLastVersion reads the highest id.
        db.insertWithOnConflict(TABLE_VERSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }


    fun clearSessions() {
        val db = this.writableDatabase
        // Removes every session row. Because the table uses AUTOINCREMENT, later ids continue from
        // the old maximum rather than restarting at 1.
        db.execSQL("DELETE FROM $TABLE_SESSIONS")
    }
    fun getSessionByReference(reference: String): SessionData? {
        val db = this.readableDatabase
        val cursor = db.query(
            TABLE_SESSIONS, null,
            "$COLUMN_REFERENCE = ?", arrayOf(reference),
            null, null, null
        )
        return cursor.use {
            if (it.moveToFirst()) {
                val name = it.getString(it.getColumnIndexOrThrow(COLUMN_NAME))
                val type = it.getString(it.getColumnIndexOrThrow(COLUMN_TYPE))
                val content = it.getString(it.getColumnIndexOrThrow(COLUMN_CONTENT))
                val ref = it.getString(it.getColumnIndexOrThrow(COLUMN_REFERENCE))
                val isMain = it.getInt(it.getColumnIndexOrThrow(COLUMN_IS_MAIN)) == 1
                SessionData(
                    type = type,
                    content = content,
                    reference = ref,
                    name = name,
                    isMain = isMain
                )
            } else null
        }
    }
}
