/*
 * Holds one notification; id defaults to 0, and receivedAt to the construction time in epoch
 * milliseconds.
 */
package zuper.series.turcas.model

data class NotificationItem(
    val id       : Long = 0,
    val title    : String,
    val message  : String,
    val url      : String?,
    val receivedAt: Long   = System.currentTimeMillis(),
    val isRead   : Boolean = false   // tandai sudah dibaca
)
