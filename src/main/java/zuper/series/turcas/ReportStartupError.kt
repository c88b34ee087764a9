package zuper.series.turcas

import zuper.series.turcas.webview.WebViewManager

internal suspend fun MainActivity.reportStartupError() {
    // Builds the UI only when no web view manager exists, avoiding a second setup.
    if (webViewManagerOrNull() == null) setupUI()
    setupMenu()
    showError("Error iniciando la aplicación. Algunas funciones pueden no estar disponibles.")
}

// A lateinit property throws until it is set, so a failed read means it was not created yet.
private fun MainActivity.webViewManagerOrNull(): WebViewManager? =
    try {
        webViewManager
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
