package zuper.series.turcas

import zuper.series.turcas.model.SidebarItem
import zuper.series.turcas.webview.WebViewManager

internal class SidebarItemHandler(
    private val activity: MainActivity
) : (SidebarItem) -> Unit {
    override fun invoke(item: SidebarItem) {
        // Other types are ignored. Links load content as the URL, and do nothing before the web
        // view manager exists.
        when (item.type) {
            "dialog" -> activity.showContentDialog(item.title, item.content)
            "link" -> activity.webViewManagerOrNull()?.loadUrl(item.content)
        }
    }
}

// A lateinit property throws until it is set, so a failed read means it was not created yet.
private fun MainActivity.webViewManagerOrNull(): WebViewManager? =
    try {
        webViewManager
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
