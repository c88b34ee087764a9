/*
 * Keeps the app's local SQLite store behind one shared helper: sessions, a version marker, menu
 * and sidebar entries, startup messages and a key–value cache with expiry. Callers get the helper
 * through getInstance. Every data method takes dbLock, fetches the one cached connection from
 * getDatabase and runs its own statements, so calls from different threads run one at a time. The
 * first open of that connection runs onCreate or onUpgrade to bring the schema to
 * DATABASE_VERSION. Writers that replace a whole set (sessions, menu, sidebar) delete and reinsert
 * inside a transaction, and readers map cursor rows to model objects, logging any exception and
 * returning null, "" or an empty list. The cache table is created only by cleanOldData, so it must
 * have run before setCache and getCache can store or find anything.
 */
package zuper.series.turcas.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import zuper.series.turcas.model.MenuItem
import zuper.series.turcas.model.SessionData
import zuper.series.turcas.model.SidebarItem
import zuper.series.turcas.model.StartupMessage

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate or onUpgrade the first time
 * getDatabase asks for writableDatabase, not when the helper is built.
 */
class DatabaseHelper(context: Context) : 
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    
    /**
     * Holds the singleton and every name used in SQL. Several constants share one string
     * (KEY_TYPE, COLUMN_TYPE and COLUMN_SIDEBAR_TYPE are all "type"), so the code mixes them
     * freely. Renaming one constant changes only the statements that use that constant.
     */
    companion object {
        private const val DATABASE_NAME = "app.db"
        /**
         * Raising this number makes the framework call onUpgrade with the version stored on the
         * device. The existing blocks there cover only the steps to 4 and to 5, so a new version
         * needs its own oldVersion check.
         */
        private const val DATABASE_VERSION = 5
        
        /**
         * Volatile, so a thread that reads a non-null instance outside the synchronized block sees
         * a fully built helper.
         */
        @Volatile
        private var instance: DatabaseHelper? = null
        
        /**
         * Uses double-checked creation. The fast path returns the existing helper without locking.
         * Only when it is null does the call lock the companion, check again and build one, so two
         * threads racing on first use still share a single helper. The application context is
         * stored rather than the one passed in, so the helper does not keep an Activity alive.
         */
        fun getInstance(context: Context): DatabaseHelper {
            return instance ?: synchronized(this) {
                instance ?: DatabaseHelper(context.applicationContext).also { instance = it }
            }
        }
        
        // Tablas
        private const val TABLE_SESSIONS = "sessions"
        private const val TABLE_VERSIONS = "versions"
        private const val TABLE_DEVICE_TOKENS = "device_tokens"
        private const val TABLE_MENU = "menu_items"
        private const val TABLE_SIDEBAR = "sidebar_items"
        private const val TABLE_STARTUP_MESSAGES = "startup_messages"
        /**
         * The cache table is not built in onCreate. cleanOldData creates it on demand with columns
         * id, cache_key (UNIQUE), cache_value and timestamp.
         */
        private const val TABLE_CACHE = "cache"
        /**
         * rating_dialog_config is built from CREATE_RATING_DIALOG_TABLE both on a fresh install
         * and when upgrading from below 5. Its IF NOT EXISTS clause lets the same statement run on
         * either path without error.
         */
        private const val TABLE_RATING_DIALOG = "rating_dialog_config"
        
        // Columnas comunes
        private const val COLUMN_ID = "id"
        private const val COLUMN_NAME = "name"
        private const val COLUMN_TYPE = "type"
        private const val COLUMN_TITLE = "title"
        private const val COLUMN_MESSAGE = "message"
        private const val COLUMN_IMAGE_URL = "image_url"
        private const val COLUMN_ACTION_TYPE = "action_type"
        private const val COLUMN_ACTION_VALUE = "action_value"
        private const val COLUMN_POSITION = "position"
        private const val COLUMN_IS_ACTIVE = "is_active"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_UPDATED_AT = "updated_at"
        /**
         * show_dont_show_again and active live in startup_messages. The version-4 upgrade adds
         * active and sets it to 1 for every row it carries over.
         */
        private const val COLUMN_SHOW_DONT_SHOW = "show_dont_show_again"
        private const val COLUMN_ENABLED = "enabled"
        private const val COLUMN_ACTIVE = "active"
        
        // Columnas de sidebar
        private const val COLUMN_SIDEBAR_ID = "id"
        private const val COLUMN_SIDEBAR_TITLE = "title"
        private const val COLUMN_SIDEBAR_TYPE = "type"
        private const val COLUMN_SIDEBAR_CONTENT = "content"
        private const val COLUMN_SIDEBAR_POSITION = "position"
        private const val COLUMN_SIDEBAR_IS_ACTIVE = "is_active"
        
        // Columnas de rating
        private const val COLUMN_RATING_TITLE = "title"
        private const val COLUMN_RATING_MESSAGE = "message"
        private const val COLUMN_RATING_POSITIVE_BUTTON = "positive_button"
        private const val COLUMN_RATING_NEGATIVE_BUTTON = "negative_button"
        private const val COLUMN_RATING_SHOW_FIRST_AT = "show_first_at"
        private const val COLUMN_RATING_SHOW_AGAIN_EVERY = "show_again_every"
        private const val COLUMN_RATING_MAX_TIMES = "max_times"
        private const val COLUMN_RATING_ENABLED = "enabled"
        private const val COLUMN_RATING_LAST_UPDATE = "last_update"
        
        // SQL para crear tablas
        private const val CREATE_ADS_CONFIG_TABLE = """
            CREATE TABLE IF NOT EXISTS ads_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                app_key TEXT NOT NULL,
                banner_id TEXT NOT NULL,
                interstitial_id TEXT NOT NULL,
                interstitial_frequency INTEGER NOT NULL DEFAULT 3,
                test_mode INTEGER NOT NULL DEFAULT 0,
                last_update INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
            )
        """

        // SQL para crear la tabla de configuración del diálogo de valoración
        private const val CREATE_RATING_DIALOG_TABLE = """
            CREATE TABLE IF NOT EXISTS rating_dialog_config (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                enabled INTEGER NOT NULL DEFAULT 1,
                title TEXT NOT NULL,
                message TEXT NOT NULL,
                positive_button TEXT NOT NULL,
                negative_button TEXT NOT NULL,
                show_first_at INTEGER NOT NULL DEFAULT 3,
                show_again_every INTEGER NOT NULL DEFAULT 2,
                max_times INTEGER NOT NULL DEFAULT 5,
                last_update INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))
            )
        """
        
        // Claves de columnas
        private const val KEY_TYPE = "type"
        private const val KEY_CONTENT = "content"
        /**
         * reference is UNIQUE in sessions. getSessionByReference therefore finds at most one row.
         * A second row with the same reference is rejected by insert, but replaces the older row
         * under insertWithOnConflict with CONFLICT_REPLACE.
         */
        private const val KEY_REFERENCE = "reference"
        /**
         * is_main is 1 for the main session and 0 otherwise. saveMainSession removes all rows
         * holding 1 before adding its own, and getMainSession returns the first row that holds 1.
         */
        private const val KEY_IS_MAIN = "is_main"
        private const val KEY_ORDER_INDEX = "order_index"
        private const val KEY_CREATED_AT = "created_at"
        private const val KEY_UPDATED_AT = "updated_at"
        private const val KEY_NAME = "name"
        private const val KEY_ID = "id"
        /**
         * onCreate seeds version_number with '1.0.0'. updateSessions leaves exactly one row,
         * saveVersion appends rows, and cleanOldData trims them to the five highest ids.
         */
        private const val KEY_VERSION = "version_number"
        private const val KEY_TOKEN = "token"
        private const val KEY_CACHE_KEY = "cache_key"
        private const val KEY_CACHE_VALUE = "cache_value"
        /**
         * Holds the expiry moment in epoch milliseconds, not the write time, because setCache
         * stores now plus the lifetime.
         */
        private const val KEY_CACHE_TIMESTAMP = "timestamp"
    }
    
    /**
     * Reentrant, so a method already holding it can call getDatabase, which locks it again,
     * without blocking itself.
     */
    private val dbLock = ReentrantLock()
    
    // Única instancia abierta de la base de datos
    private var mDatabase: SQLiteDatabase? = null
    
    // Método para obtener la base de datos (con sincronización)
    @Synchronized
    fun getDatabase(): SQLiteDatabase {
        // Opens a connection only when none is cached or the cached one is no longer open, for
        // example after close. The first writableDatabase call is where the framework runs
        // onCreate or onUpgrade, so schema work happens while this lock is held.
        dbLock.withLock {
            if (mDatabase == null || !mDatabase!!.isOpen) {
                mDatabase = this.writableDatabase
            }
            // Every caller shares this connection. If someone closes it, the isOpen check above
            // makes the next call open a fresh one.
            return mDatabase!!
        }
    }
    
    /**
     * Runs once, for a brand-new database file. It builds the schema already at version 5, with
     * the active column in startup_messages and the rating table present, so onUpgrade never runs
     * for that install. The cache table is not built here. The final insert makes
     * getCurrentVersion return "1.0.0" on a fresh install.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE $TABLE_SESSIONS (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $COLUMN_NAME TEXT NOT NULL,
                $COLUMN_TYPE TEXT NOT NULL,
                $KEY_CONTENT TEXT NOT NULL,
                $KEY_REFERENCE TEXT UNIQUE,
                $KEY_IS_MAIN INTEGER DEFAULT 0,
                $KEY_ORDER_INDEX INTEGER DEFAULT 0,
                $KEY_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP,
                $KEY_UPDATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
            )
        """)

        // Tabla de versiones
        db.execSQL("""
            CREATE TABLE $TABLE_VERSIONS (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $KEY_VERSION TEXT NOT NULL,
                $KEY_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
            )
        """)

        // Tabla de tokens de dispositivo
        db.execSQL("""
            CREATE TABLE $TABLE_DEVICE_TOKENS (
                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                $KEY_TOKEN TEXT NOT NULL UNIQUE,
                $KEY_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
            )
        """)

        // Tabla de menú
        db.execSQL("""
            CREATE TABLE $TABLE_MENU (
                $COLUMN_ID INTEGER PRIMARY KEY,
                $COLUMN_TYPE TEXT NOT NULL,
                $COLUMN_NAME TEXT,
                $COLUMN_IMAGE_URL TEXT,
                $COLUMN_ACTION_TYPE TEXT,
                $COLUMN_ACTION_VALUE TEXT,
                $COLUMN_POSITION INTEGER,
                $COLUMN_IS_ACTIVE INTEGER DEFAULT 1,
                $COLUMN_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP,
                $COLUMN_UPDATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
            )
        """)

        // Tabla de sidebar
        db.execSQL("""
            CREATE TABLE $TABLE_SIDEBAR (
                $COLUMN_SIDEBAR_ID INTEGER PRIMARY KEY,
                $COLUMN_SIDEBAR_TITLE TEXT NOT NULL,
                $COLUMN_SIDEBAR_TYPE TEXT NOT NULL,
                $COLUMN_SIDEBAR_CONTENT TEXT,
                $COLUMN_SIDEBAR_POSITION INTEGER,
                $COLUMN_SIDEBAR_IS_ACTIVE INTEGER DEFAULT 1,
                $COLUMN_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP,
                $COLUMN_UPDATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
            )
        """)

        // Crear tabla de configuración de anuncios
        db.execSQL(CREATE_ADS_CONFIG_TABLE)

        // Crear tabla de configuración del diálogo de valoración
        db.execSQL(CREATE_RATING_DIALOG_TABLE)

        // Crear tabla de notificaciones
        db.execSQL("""
            CREATE TABLE notifications (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                title TEXT NOT NULL,
                message TEXT NOT NULL,
                url TEXT,
                received_at INTEGER NOT NULL,
                is_read INTEGER DEFAULT 0,
                created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP
            )
        """)

        // Crear la tabla de mensajes de inicio
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_STARTUP_MESSAGES (
                $COLUMN_ID INTEGER PRIMARY KEY,
                $COLUMN_TITLE TEXT,
                $COLUMN_MESSAGE TEXT NOT NULL,
                $COLUMN_SHOW_DONT_SHOW INTEGER NOT NULL DEFAULT 0,
                $COLUMN_ENABLED INTEGER NOT NULL DEFAULT 1,
                $COLUMN_ACTIVE INTEGER NOT NULL DEFAULT 1
            )
        """)

        // Insert initial version
        db.execSQL("INSERT INTO $TABLE_VERSIONS ($KEY_VERSION) VALUES ('1.0.0')")
    }

    /**
     * Receives the version stored on the device. Each block is guarded only by oldVersion, so an
     * upgrade from 3 runs both blocks in order and an upgrade from 4 runs only the second.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Actualizar la tabla de mensajes de inicio a la versión 4
        if (oldVersion < 4) {
            // Guardar datos existentes
            val cursor = db.query(
                TABLE_STARTUP_MESSAGES, 
                null, null, null, null, null, null
            )
            
            // Rows are copied into memory first because the DROP TABLE below deletes them. Each
            // copy keeps id, title, message, the show flag and enabled. getColumnIndexOrThrow
            // throws if the old table lacks one of these columns, and that exception leaves
            // onUpgrade uncaught.
            val existingMessages = mutableListOf<ContentValues>()
            cursor.use {
                while (it.moveToNext()) {
                    val values = ContentValues()
                    values.put(COLUMN_ID, it.getInt(it.getColumnIndexOrThrow(COLUMN_ID)))
                    values.put(COLUMN_TITLE, it.getString(it.getColumnIndexOrThrow(COLUMN_TITLE)))
                    values.put(COLUMN_MESSAGE, it.getString(it.getColumnIndexOrThrow(COLUMN_MESSAGE)))
                    values.put(COLUMN_SHOW_DONT_SHOW, it.getInt(it.getColumnIndexOrThrow(COLUMN_SHOW_DONT_SHOW)))
                    values.put(COLUMN_ENABLED, it.getInt(it.getColumnIndexOrThrow(COLUMN_ENABLED)))
                    existingMessages.add(values)
                }
            }
            
            // Eliminar tabla antigua
            db.execSQL("DROP TABLE IF EXISTS $TABLE_STARTUP_MESSAGES")
            
            // Crear nueva tabla
            db.execSQL("""
                CREATE TABLE $TABLE_STARTUP_MESSAGES (
                    $COLUMN_ID INTEGER PRIMARY KEY,
                    $COLUMN_TITLE TEXT,
                    $COLUMN_MESSAGE TEXT NOT NULL,
                    $COLUMN_SHOW_DONT_SHOW INTEGER NOT NULL DEFAULT 0,
                    $COLUMN_ENABLED INTEGER NOT NULL DEFAULT 1,
                    $COLUMN_ACTIVE INTEGER NOT NULL DEFAULT 1
                )
            """)
            
            // Reinsertar datos existentes
            existingMessages.forEach { values ->
                values.put(COLUMN_ACTIVE, 1) // Por defecto activo
                // Reinserts each saved row with its old id and active forced to 1. insert returns
                // -1 instead of throwing on a failure, so a row with a NULL message, which the new
                // NOT NULL column refuses, is dropped while the others are kept.
                db.insert(TABLE_STARTUP_MESSAGES, null, values)
            }
        }
        
        // Crear tabla de configuración de rating a la versión 5
        if (oldVersion < 5) {
            // The create is wrapped so a failure is only logged and the rest of the upgrade still
            // completes.
            try {
                db.execSQL(CREATE_RATING_DIALOG_TABLE)
                Log.d("DatabaseHelper", "Tabla de configuración del diálogo de valoración creada correctamente")
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error al crear la tabla de configuración del diálogo de valoración", e)
            }
        }
    }

    /**
     * Stores one session as the main one. The timestamps are epoch milliseconds and replace the
     * CURRENT_TIMESTAMP defaults.
     */
    fun saveMainSession(session: SessionData) {
        val values = ContentValues().apply {
            put(KEY_NAME, session.name)
            put(KEY_TYPE, session.type)
            put(KEY_CONTENT, session.content)
            put(KEY_REFERENCE, session.reference)
            put(KEY_IS_MAIN, if (session.isMain) 1 else 0)
            // order_index is fixed at 0. updateSessions leaves it at the column default, which is
            // also 0.
            put(KEY_ORDER_INDEX, 0)
            put(KEY_CREATED_AT, System.currentTimeMillis())
            put(KEY_UPDATED_AT, System.currentTimeMillis())
        }

        dbLock.withLock {
            try {
                val db = getDatabase()
                // Every row flagged main is removed first. The insert then runs with
                // CONFLICT_REPLACE, so a non-main row with the same reference is also replaced and
                // the reference stays unique. The two statements run without a transaction around
                // them.
                db.delete(TABLE_SESSIONS, "$KEY_IS_MAIN = 1", null)
                db.insertWithOnConflict(TABLE_SESSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error guardando sesión principal", e)
            }
        }
    }

    /**
     * Returns the first row with is_main = 1 in the order SQLite yields. It returns null when
     * there is no such row and also when the query throws.
     */
    fun getMainSession(): SessionData? {
        Log.d("DatabaseHelper", "Obteniendo sesión principal desde base de datos local...")
        return dbLock.withLock {
            try {
                getDatabase().query(
                    TABLE_SESSIONS,
                    null,
                    "$KEY_IS_MAIN = 1",
                    null, null, null, null
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        Log.d("DatabaseHelper", "Sesión principal encontrada en base de datos local")
                        SessionData(
                            type = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TYPE)),
                            content = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTENT)),
                            reference = cursor.getString(cursor.getColumnIndexOrThrow(KEY_REFERENCE)),
                            name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)),
                            isMain = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IS_MAIN)) == 1
                        )
                    } else {
                        Log.e("DatabaseHelper", "No se encontró sesión principal en base de datos local")
                        null
                    }
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error obteniendo sesión principal", e)
                null
            }
        }
    }

    /**
     * Replaces the whole session set and the stored version as one unit. If any statement throws,
     * endTransaction runs without setTransactionSuccessful, everything rolls back, and the old
     * sessions and version stay. Example: sessions [A, B] with version "2.1" leave exactly two
     * session rows and one version row holding "2.1".
     */
    fun updateSessions(version: String, sessions: List<SessionData>) {
        dbLock.withLock {
            try {
                val db = getDatabase()
                db.beginTransaction()
                
                try {
                    // Eliminar todas las sesiones existentes
                    db.delete(TABLE_SESSIONS, null, null)
                    
                    // Insertar nuevas sesiones directamente
                    sessions.forEach { session ->
                        val values = ContentValues().apply {
                            put(KEY_NAME, session.name)
                            put(KEY_TYPE, session.type)
                            put(KEY_CONTENT, session.content)
                            put(KEY_REFERENCE, session.reference)
                            put(KEY_IS_MAIN, if (session.isMain) 1 else 0)
                        }
                        // insert returns -1 instead of throwing on a constraint failure. A session
                        // repeating an earlier reference is therefore dropped while the rest still
                        // commit.
                        db.insert(TABLE_SESSIONS, null, values)
                    }
                    
                    // Actualizar versión directamente
                    db.delete(TABLE_VERSIONS, null, null)
                    val values = ContentValues().apply {
                        put(KEY_VERSION, version)
                    }
                    db.insert(TABLE_VERSIONS, null, values)
                    
                    // Reached only when every statement above returned normally. endTransaction in
                    // the finally block then commits; otherwise it rolls back.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error actualizando sesiones", e)
            }
        }
    }

    /**
     * Orders by id descending with a limit of 1, so it returns the most recently appended row,
     * such as one added by saveVersion. It returns null for an empty table or when the query
     * throws.
     */
    fun getCurrentVersion(): String? {
        return dbLock.withLock {
            try {
                getDatabase().query(
                    TABLE_VERSIONS,
                    arrayOf(KEY_VERSION),
                    null, null, null, null,
                    "$COLUMN_ID DESC",
                    "1"
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndexOrThrow(KEY_VERSION))
                    } else null
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error obteniendo versión actual", e)
                null
            }
        }
    }

    /**
     * expirationTime is a lifetime in milliseconds, 3600000 (one hour) by default. Example: a call
     * at clock 1,000,000 stores timestamp 4,600,000, and getCache returns the value while the
     * clock is below that. cache_key is UNIQUE, so CONFLICT_REPLACE overwrites any earlier entry
     * with the same key.
     */
    fun setCache(key: String, value: String, expirationTime: Long = 3600000) {
        dbLock.withLock {
            try {
                val db = getDatabase()
                
                val values = ContentValues().apply {
                    put(KEY_CACHE_KEY, key)
                    put(KEY_CACHE_VALUE, value)
                    put(KEY_CACHE_TIMESTAMP, System.currentTimeMillis() + expirationTime)
                }
                
                db.insertWithOnConflict(
                    TABLE_CACHE,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error guardando en caché", e)
            }
        }
    }

    /**
     * Returns the stored value only while its expiry lies in the future. An expired entry is
     * deleted during this read, so the next call finds nothing.
     */
    fun getCache(key: String): String? {
        return dbLock.withLock {
            try {
                val db = getDatabase()
                
                db.query(
                    TABLE_CACHE,
                    arrayOf(KEY_CACHE_VALUE, KEY_CACHE_TIMESTAMP),
                    "$KEY_CACHE_KEY = ?",
                    arrayOf(key),
                    null,
                    null,
                    null
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val expirationTime = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CACHE_TIMESTAMP))
                        // An expiry equal to the current millisecond counts as expired here.
                        if (expirationTime > System.currentTimeMillis()) {
                            // This return exits getCache itself, because use and withLock are
                            // inline. Their finally blocks still close the cursor and release the
                            // lock.
                            return cursor.getString(cursor.getColumnIndexOrThrow(KEY_CACHE_VALUE))
                        } else {
                            // Cache expirado, eliminar
                            db.delete(TABLE_CACHE, "$KEY_CACHE_KEY = ?", arrayOf(key))
                        }
                    }
                }
                // Reached for a missing key or an expired one.
                null
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error obteniendo caché", e)
                null
            }
        }
    }

    /**
     * Runs as one transaction. It checks sqlite_master for the cache table, then either deletes
     * expired entries or creates the table, and finally trims the versions table.
     */
    fun cleanOldData() {
        dbLock.withLock {
            try {
                val db = getDatabase()
                
                // Iniciar transacción
                db.beginTransaction()
                try {
                    // Verificar si la tabla de caché existe
                    val cacheExists = db.rawQuery(
                        "SELECT name FROM sqlite_master WHERE type='table' AND name='$TABLE_CACHE'", 
                        null
                    ).use { it.moveToFirst() }
                    
                    // Deletes rows whose stored expiry is earlier than now. An entry whose expiry
                    // equals now survives this step, although getCache would treat it as expired.
                    if (cacheExists) {
                        // Si existe, limpiarla
                        db.delete(
                            TABLE_CACHE,
                            "${KEY_CACHE_TIMESTAMP} < ?",
                            arrayOf(System.currentTimeMillis().toString())
                        )
                        Log.d("DatabaseHelper", "Caché limpiado correctamente")
                    } else {
                        // Si no existe, crearla
                        db.execSQL("""
                            CREATE TABLE IF NOT EXISTS $TABLE_CACHE (
                                $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                                $KEY_CACHE_KEY TEXT UNIQUE,
                                $KEY_CACHE_VALUE TEXT,
                                $KEY_CACHE_TIMESTAMP INTEGER
                            )
                        """)
                        Log.d("DatabaseHelper", "Tabla cache creada")
                    }
                    
                    // Mantener solo las últimas 5 versiones
                    db.execSQL("""
                        DELETE FROM $TABLE_VERSIONS WHERE $COLUMN_ID NOT IN (
                            SELECT $COLUMN_ID FROM $TABLE_VERSIONS 
                            ORDER BY $COLUMN_ID DESC LIMIT 5
                        )
                    """)
                    
                    // Commits the cache step together with the version trim. The trim keeps the
                    // five highest ids: with ids 1 to 8, rows 1, 2 and 3 go and 4 to 8 stay, and
                    // five or fewer rows are left untouched.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error limpiando datos antiguos", e)
            }
        }
    }

    /**
     * Has no ORDER BY, so it returns whichever row SQLite yields first, not necessarily the
     * newest. It returns "" for an empty table or on error. After updateSessions only one row
     * exists, so it then agrees with getCurrentVersion.
     */
    fun getSavedVersion(): String {
        var version = ""
        dbLock.withLock {
            try {
                val db = getDatabase()
                db.query(
                    TABLE_VERSIONS,
                    arrayOf(KEY_VERSION),
                    null, null, null, null, null
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        version = cursor.getString(cursor.getColumnIndexOrThrow(KEY_VERSION))
                    }
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error obteniendo versión guardada", e)
            }
        }
        return version
    }

    /**
     * The reference is passed as a bound argument, so it is matched literally. UNIQUE on the
     * column means at most one row can match. It returns null when nothing matches or on error.
     */
    fun getSessionByReference(reference: String): SessionData? {
        return dbLock.withLock {
            try {
                getDatabase().query(
                    TABLE_SESSIONS,
                    null,
                    "$KEY_REFERENCE = ?",
                    arrayOf(reference),
                    null, null, null
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        Log.d("DatabaseHelper", "Sesión encontrada para referencia: $reference")
                        SessionData(
                            type = cursor.getString(cursor.getColumnIndexOrThrow(KEY_TYPE)),
                            content = cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONTENT)),
                            reference = cursor.getString(cursor.getColumnIndexOrThrow(KEY_REFERENCE)),
                            name = cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)),
                            isMain = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_IS_MAIN)) == 1
                        )
                    } else {
                        Log.e("DatabaseHelper", "No se encontró sesión para referencia: $reference")
                        null
                    }
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error obteniendo sesión por referencia", e)
                null
            }
        }
    }

    /**
     * No id is supplied and version_number has no UNIQUE constraint, so CONFLICT_REPLACE never
     * finds a conflict and each call appends a row. getCurrentVersion then sees it as the newest,
     * and cleanOldData later trims the table to five rows.
     */
    fun saveVersion(version: String) {
        dbLock.withLock {
            try {
                val db = getDatabase()
                val values = ContentValues().apply {
                    put(KEY_VERSION, version)
                    put(COLUMN_CREATED_AT, System.currentTimeMillis())
                }
                db.insertWithOnConflict(
                    TABLE_VERSIONS,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error guardando versión", e)
            }
        }
    }

    /**
     * Returns every row, inactive ones included, ordered by position ascending. type and
     * action_type hold enum names; valueOf throws on an unknown or NULL string, and the catch then
     * returns an empty list for the whole menu. Example: three rows where one action_type is not
     * an ActionType name give emptyList.
     */
    fun getMenuItems(): List<MenuItem> {
        return dbLock.withLock {
            try {
                getDatabase().query(
                    TABLE_MENU,
                    null,
                    null,
                    null, null, null, 
                    "$COLUMN_POSITION ASC"
                ).use { cursor ->
                    val items = mutableListOf<MenuItem>()
                    while (cursor.moveToNext()) {
                        items.add(MenuItem(
                            id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                            type = MenuItem.MenuType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE))),
                            name = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                            imageUrl = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMAGE_URL)),
                            actionType = MenuItem.ActionType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACTION_TYPE))),
                            actionValue = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ACTION_VALUE)),
                            position = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_POSITION)),
                            isActive = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_ACTIVE)) == 1
                        ))
                    }
                    items
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error getting menu items", e)
                emptyList()
            }
        }
    }

    /**
     * Replaces the menu as one transaction. Each item's own id becomes the primary key, so a
     * repeated id makes insert return -1 and that item is skipped. Enums are written by name,
     * which getMenuItems reverses with valueOf.
     */
    fun saveMenuItems(items: List<MenuItem>) {
        dbLock.withLock {
            try {
                val db = getDatabase()
                db.beginTransaction()
                try {
                    // Limpiar items existentes
                    db.delete(TABLE_MENU, null, null)
                    
                    // Insertar nuevos items
                    items.forEach { item ->
                        val values = ContentValues().apply {
                            put(COLUMN_ID, item.id)
                            put(COLUMN_TYPE, item.type.name)
                            put(COLUMN_NAME, item.name)
                            put(COLUMN_IMAGE_URL, item.imageUrl)
                            put(COLUMN_ACTION_TYPE, item.actionType.name)
                            put(COLUMN_ACTION_VALUE, item.actionValue)
                            put(COLUMN_POSITION, item.position)
                            put(COLUMN_IS_ACTIVE, if (item.isActive) 1 else 0)
                        }
                        db.insert(TABLE_MENU, null, values)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error saving menu items", e)
            }
        }
    }

    /**
     * Creates the table before the transaction if it is absent. Inside the transaction the ids are
     * assigned by SQLite, position is the list index, and is_active is always 1. Example: [A, B,
     * C] is stored at positions 0, 1 and 2 and read back in that order.
     */
    fun saveSidebarItems(items: List<SidebarItem>) {
        dbLock.withLock {
            try {
                val db = getDatabase()
                
                // Crear la tabla si no existe
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS sidebar_items (
                        $COLUMN_ID INTEGER PRIMARY KEY,
                        $COLUMN_TITLE TEXT NOT NULL,
                        $COLUMN_TYPE TEXT NOT NULL,
                        $COLUMN_SIDEBAR_CONTENT TEXT,
                        $COLUMN_POSITION INTEGER,
                        $COLUMN_IS_ACTIVE INTEGER DEFAULT 1,
                        $COLUMN_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP,
                        $COLUMN_UPDATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
                    )
                """)
                
                db.beginTransaction()
                try {
                    // Limpiar items existentes
                    db.delete(TABLE_SIDEBAR, null, null)
                    
                    // Insertar nuevos items
                    items.forEachIndexed { index, item ->
                        val values = ContentValues().apply {
                            put(COLUMN_TITLE, item.title)
                            put(COLUMN_TYPE, item.type)
                            put(COLUMN_SIDEBAR_CONTENT, item.content)
                            put(COLUMN_POSITION, index)
                            put(COLUMN_IS_ACTIVE, 1)
                        }
                        db.insert(TABLE_SIDEBAR, null, values)
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error guardando items de sidebar", e)
            }
        }
    }

    /**
     * Ensures the table exists, then returns only rows with is_active = 1, sorted by position. It
     * returns an empty list on any error.
     */
    fun getSidebarItems(): List<SidebarItem> {
        return dbLock.withLock {
            try {
                val db = getDatabase()
                
                // Asegurarse que la tabla exista
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS sidebar_items (
                        $COLUMN_ID INTEGER PRIMARY KEY,
                        $COLUMN_TITLE TEXT NOT NULL,
                        $COLUMN_TYPE TEXT NOT NULL,
                        $COLUMN_SIDEBAR_CONTENT TEXT,
                        $COLUMN_POSITION INTEGER,
                        $COLUMN_IS_ACTIVE INTEGER DEFAULT 1,
                        $COLUMN_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP,
                        $COLUMN_UPDATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
                    )
                """)
                
                db.rawQuery(
                    "SELECT * FROM sidebar_items WHERE $COLUMN_IS_ACTIVE = 1 ORDER BY $COLUMN_POSITION",
                    null
                ).use { cursor ->
                    val items = mutableListOf<SidebarItem>()
                    while (cursor.moveToNext()) {
                        items.add(SidebarItem(
                            title = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TITLE)),
                            type = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TYPE)),
                            content = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_SIDEBAR_CONTENT))
                        ))
                    }
                    items
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error obteniendo items de sidebar", e)
                emptyList()
            }
        }
    }

    /**
     * Picks the row with the highest id among those with both enabled and active set to 1. It
     * returns null when none match or on error. The return inside the withLock lambda exits the
     * method.
     */
    fun getLatestStartupMessage(): StartupMessage? {
        Log.d("DatabaseHelper", "Consultando último mensaje de inicio...")
        dbLock.withLock {
            return try {
                val cursor = getDatabase().rawQuery(
                    """
                    SELECT * FROM $TABLE_STARTUP_MESSAGES 
                    WHERE $COLUMN_ENABLED = 1 
                    AND $COLUMN_ACTIVE = 1 
                    ORDER BY $COLUMN_ID DESC 
                    LIMIT 1
                """, null
                )
                
                cursor.use {
                    Log.d("DatabaseHelper", "Cursor obtenido, tiene registros: ${it.count > 0}")
                    if (it.moveToFirst()) {
                        StartupMessage(
                            id = it.getInt(it.getColumnIndexOrThrow(COLUMN_ID)),
                            title = it.getString(it.getColumnIndexOrThrow(COLUMN_TITLE)),
                            message = it.getString(it.getColumnIndexOrThrow(COLUMN_MESSAGE)),
                            showDontShowAgain = it.getInt(it.getColumnIndexOrThrow(COLUMN_SHOW_DONT_SHOW)) == 1,
                            enabled = it.getInt(it.getColumnIndexOrThrow(COLUMN_ENABLED)) == 1,
                            active = it.getInt(it.getColumnIndexOrThrow(COLUMN_ACTIVE)) == 1
                        )
                    } else {
                        Log.d("DatabaseHelper", "No se encontraron mensajes activos")
                        null
                    }
                }
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error obteniendo mensaje de inicio", e)
                null
            }
        }
    }

    /**
     * The message's id is the primary key, so CONFLICT_REPLACE overwrites a row with the same id.
     * Saving message 7 twice leaves one row holding the later values.
     */
    fun saveStartupMessage(message: StartupMessage) {
        Log.d("DatabaseHelper", "Guardando mensaje de inicio: $message")
        dbLock.withLock {
            try {
                val db = getDatabase()
                val values = ContentValues().apply {
                    put(COLUMN_ID, message.id)
                    put(COLUMN_TITLE, message.title)
                    put(COLUMN_MESSAGE, message.message)
                    put(COLUMN_SHOW_DONT_SHOW, if (message.showDontShowAgain) 1 else 0)
                    put(COLUMN_ENABLED, if (message.enabled) 1 else 0)
                    put(COLUMN_ACTIVE, if (message.active) 1 else 0)
                }
                db.insertWithOnConflict(
                    TABLE_STARTUP_MESSAGES,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                Log.d("DatabaseHelper", "Mensaje guardado exitosamente")
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error guardando mensaje de inicio", e)
            }
        }
    }

    // Asegurarse de que la base de datos se cierre correctamente
    override fun close() {
        // Closes and clears the cached connection before the framework's own close. A later
        // getDatabase call therefore opens a new connection. Exceptions are logged, not rethrown.
        dbLock.withLock {
            try {
                mDatabase?.close()
                mDatabase = null
                super.close()
            } catch (e: Exception) {
                Log.e("DatabaseHelper", "Error cerrando base de datos", e)
            }
        }
    }
    
}
