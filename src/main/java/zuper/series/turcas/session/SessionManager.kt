/*
 * Stores a session UUID, a last-sync time and a notifications flag in the private "app_session"
 * preferences file. A session is created on construction when none exists, and every write goes
 * through one shared editor followed by apply.
 */
package zuper.series.turcas.session

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "app_session", 
        Context.MODE_PRIVATE
    )

    companion object {
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_LAST_SYNC = "last_sync"
        private const val KEY_NOTIFICATION_ENABLED = "notifications_enabled"
        private const val KEY_USER_PREFERENCES = "user_preferences"
    }

    /**
     * One editor is reused by every write method for the object's whole lifetime.
     */
    private val editor = prefs.edit()

    init {
        if (!prefs.contains(KEY_SESSION_ID)) {
            createNewSession()
        }
    }

    private fun createNewSession() {
        val sessionId = UUID.randomUUID().toString()
        editor.putString(KEY_SESSION_ID, sessionId)
        editor.putLong(KEY_LAST_SYNC, System.currentTimeMillis())
        editor.apply()
    }

    fun getSessionId(): String? = prefs.getString(KEY_SESSION_ID, null)

    fun updateLastSync() {
        editor.putLong(KEY_LAST_SYNC, System.currentTimeMillis())
        editor.apply()
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        editor.putBoolean(KEY_NOTIFICATION_ENABLED, enabled)
        editor.apply()
    }

    /**
     * This is true when the flag was never set or after clearSession.
     */
    fun areNotificationsEnabled(): Boolean = prefs.getBoolean(KEY_NOTIFICATION_ENABLED, true)

    /**
     * This wipes every key, the notification flag included, and then writes a fresh session.
     */
    fun clearSession() {
        editor.clear()
        editor.apply()
        createNewSession()
    }
}
