/*
 * Forwards each menu item it receives to the activity's handleMenuAction.
 */
package zuper.series.turcas

import zuper.series.turcas.model.MenuItem

internal class MenuItemClickHandler(
    private val activity: MainActivity
) : (MenuItem) -> Unit {
    override fun invoke(item: MenuItem) {
        activity.handleMenuAction(item)
    }
}
