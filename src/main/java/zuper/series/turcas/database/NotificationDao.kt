/*
 * Persists notification items in the "notifications" table of a caller-supplied SQLiteDatabase and
 * reads them back newest first. saveNotification maps each field to a column, storing the read
 * flag as 1 or 0, and getNotifications reverses that mapping, so column names must stay identical
 * in both. The DAO never opens or closes the database handle.
 */
package zuper.series.turcas.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import zuper.series.turcas.model.NotificationItem

class NotificationDao(private val db: SQLiteDatabase) {
    
    fun saveNotification(notification: NotificationItem) {
        // The id field is not among the values, so a notification's own id is ignored on save.
        val values = ContentValues().apply {
            put("title", notification.title)
            put("message", notification.message)
            put("url", notification.url)
            put("received_at", notification.receivedAt)
            put("is_read", if (notification.isRead) 1 else 0)
        }
        
        // With CONFLICT_REPLACE, a row that breaks a unique constraint is deleted and the new one
        // inserted instead of failing. The returned row id, or -1 on error, is discarded.
        db.insertWithOnConflict(
            "notifications",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE
        )
        Log.d("NotificationDao", "Notificación guardada: ${notification.title}")
    }
    
    fun getNotifications(limit: Int = 50): List<NotificationItem> {
        val notifications = mutableListOf<NotificationItem>()
        // Null columns selects every column, and the limit becomes the LIMIT clause, so the
        // default returns the 50 rows with the highest received_at.
        val cursor = db.query(
            "notifications",
            null,
            null,
            null,
            null,
            null,
            "received_at DESC",
            limit.toString()
        )
        
        // use closes the cursor even when getColumnIndexOrThrow throws for a missing column.
        cursor.use {
            while (it.moveToNext()) {
                // Any is_read value other than 1 reads back as unread.
                notifications.add(
                    NotificationItem(
                        id = it.getLong(it.getColumnIndexOrThrow("id")),
                        title = it.getString(it.getColumnIndexOrThrow("title")),
                        message = it.getString(it.getColumnIndexOrThrow("message")),
                        url = it.getString(it.getColumnIndexOrThrow("url")),
                        receivedAt = it.getLong(it.getColumnIndexOrThrow("received_at")),
                        isRead = it.getInt(it.getColumnIndexOrThrow("is_read")) == 1
                    )
                )
            }
        }
        return notifications
    }
    
    fun deleteNotification(id: Long) {
        // The id is bound as a string argument, and an id with no matching row deletes nothing.
        db.delete("notifications", "id = ?", arrayOf(id.toString()))
    }
    
    fun deleteAllNotifications() {
        // A null where clause removes every row.
        db.delete("notifications", null, null)
    }
}
