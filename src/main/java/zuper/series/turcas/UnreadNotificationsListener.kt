/*
 * Passes each unread-notifications flag it receives on to the menu manager.
 */
package zuper.series.turcas

internal class UnreadNotificationsListener(
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(hasUnread: Boolean) {
        activity.menuManager.setHasUnreadNotifications(hasUnread)
    }
}
