/*
 * Wraps one WebView behind a single app-facing API. Setup, content loading, cleanup and the
 * current-screen state go through a lazily built WebViewConfig, while history, lifecycle, reload
 * and script calls go straight to the WebView. Every load funnels into one config call keyed by a
 * type string.
 */
package zuper.series.turcas.webview

import android.content.Context
import android.webkit.ValueCallback
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import zuper.series.turcas.model.Screen
import zuper.series.turcas.model.Session
import zuper.series.turcas.notifications.NotificationManager

class WebViewManager(
    private val context: Context,
    private val webView: WebView,
    private val coroutineScope: CoroutineScope,
    private val notificationManager: NotificationManager? = null,
    private val onPageStarted: ((String) -> Unit)? = null,
    private val onPageFinished: ((String) -> Unit)? = null,
    private val onExternalUrlRequested: ((String) -> Unit)? = null,
    private val onReferenceRequested: ((String) -> Unit)? = null
) {
    /**
     * Built on first access, so even cleanup() constructs it if nothing ran before; the page
     * callbacks turn a null url into an empty string.
     */
    private val webViewConfig: WebViewConfig by lazy {
        WebViewConfig(
            context,
            webView,
            coroutineScope,
            { url -> onPageStarted?.invoke(url.orEmpty()) },
            { url -> onPageFinished?.invoke(url.orEmpty()) },
            onExternalUrlRequested,
            onReferenceRequested,
            notificationManager
        )
    }
    
    // Initialize WebView with configuration
    fun initialize() {
        webViewConfig.configure()
    }
    
    // Load session content
    fun loadContent(session: Session) {
        // Lowercasing lets a session type of "HTML" reach the config as "html", the same key
        // loadHtml passes.
        webViewConfig.loadContent(session.type.lowercase(), session.content)
    }
    
    // Load URL directly
    fun loadUrl(url: String) {
        webViewConfig.loadContent("url", url)
    }
    
    // Load HTML directly
    fun loadHtml(html: String) {
        webViewConfig.loadContent("html", html)
    }
    
    // Clean up resources
    fun cleanup() {
        webViewConfig.cleanup()
    }
    
    // Check if WebView can go back
    fun canGoBack(): Boolean {
        return webView.canGoBack()
    }
    
    // Go back in WebView history
    fun goBack() {
        // Makes goBack a no-op when the history is empty.
        if (canGoBack()) {
            webView.goBack()
        }
    }
    
    // Pause WebView
    fun pause() {
        webView.onPause()
    }
    
    // Resume WebView
    fun resume() {
        webView.onResume()
    }
    
    // Reload current page
    fun reload() {
        webView.reload()
    }
    
    // Execute JavaScript
    fun evaluateJavascript(script: String, resultCallback: ((String?) -> Unit)? = null) {
        // A null callback passes null, so the script result is dropped.
        webView.evaluateJavascript(script, resultCallback?.let { callback ->
            ValueCallback<String> { result -> callback(result) }
        })
    }
    
    // Get the current screen being displayed
    fun getCurrentScreen(): StateFlow<Screen> {
        return webViewConfig.currentScreen
    }
    
    // Currently does nothing
    fun improveTextContrast() {}
}
