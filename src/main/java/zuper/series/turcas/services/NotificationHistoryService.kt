/*
 * Wraps notification history queries and updates in coroutine calls that move database work onto
 * Dispatchers.IO. Reads and deletions go through NotificationDao. Read-state changes and the
 * unread count use the shared DatabaseHelper database directly against the "notifications" table.
 */
package zuper.series.turcas.services

import android.content.ContentValues
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.database.NotificationDao
import zuper.series.turcas.model.NotificationItem

// Servicio para manejar el historial de notificaciones
class NotificationHistoryService(context: Context) {
    private val dbHelper = DatabaseHelper.getInstance(context)
    private val notificationDao = NotificationDao(dbHelper.writableDatabase)

    suspend fun getNotifications(): List<NotificationItem> {
        return withContext(Dispatchers.IO) {
            notificationDao.getNotifications()
        }
    }

    /**
     * Updates the row directly through the database; an unknown id matches zero rows and is
     * silently ignored.
     */
    suspend fun markAsRead(notificationId: Long) {
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply { put("is_read", 1) }
            dbHelper.writableDatabase.update("notifications", values, "id = ?", arrayOf(notificationId.toString()))
        }
    }

    /**
     * COUNT(*) with no grouping always yields exactly one row, so moveToFirst succeeds even when
     * the table is empty and the count is 0.
     */
    suspend fun hasUnreadNotifications(): Boolean {
        return withContext(Dispatchers.IO) {
            val cursor = dbHelper.readableDatabase.query(
                "notifications",
                arrayOf("COUNT(*)"),
                "is_read = 0",
                null,
                null,
                null,
                null
            )

            cursor.use {
                it.moveToFirst()
                it.getInt(0) > 0
            }
        }
    }

    // Método para eliminar una notificación individual
    suspend fun deleteNotification(id: Long) {
        withContext(Dispatchers.IO) {
            notificationDao.deleteNotification(id)
        }
    }

    // Método para eliminar todas las notificaciones
    suspend fun clearAllNotifications() {
        withContext(Dispatchers.IO) {
            notificationDao.deleteAllNotifications()
        }
    }
}
