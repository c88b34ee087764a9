/*
 * Wraps one Android WebView so that navigation, failures and recovery are handled in one place.
 * configure() installs the settings, a WebViewClient, a WebChromeClient, a JavaScript bridge named
 * "androidInterface" and a network callback, each guarded separately. Navigation passes through
 * shouldOverrideUrlLoading or loadUrl, which check connectivity, route custom schemes to the
 * constructor callbacks and save the last and attempted URLs in SharedPreferences. Load failures
 * set isShowingErrorPage and replace the page with inline HTML, whose buttons and timers call back
 * through the bridge into retryLoading. The network callback also leads to retryLoading. cleanup()
 * ends the cycle by unregistering the callback and destroying the WebView.
 */
package zuper.series.turcas.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import zuper.series.turcas.model.Screen
import zuper.series.turcas.notifications.NotificationManager
import zuper.series.turcas.utils.NetworkManager

/**
 * The callbacks are optional. When one is null, the matching URL is still consumed
 * (shouldOverrideUrlLoading returns true) but nothing else happens. All WebView work in this class
 * expects the main thread, which is why every callback that may arrive elsewhere is posted to
 * Dispatchers.Main on coroutineScope.
 */
class WebViewConfig(
    private val context: Context,
    internal val webView: WebView,
    private val coroutineScope: CoroutineScope,
    private val onPageStarted: ((String?) -> Unit)? = null,
    private val onPageFinished: ((String?) -> Unit)? = null,
    private val onExternalUrlRequested: ((String) -> Unit)? = null,
    private val onReferenceRequested: ((String) -> Unit)? = null,
    private val notificationManager: NotificationManager? = null
) {
    // Estados para la UI
    internal val _currentScreen = MutableStateFlow<Screen>(Screen.Main)
    /**
     * Starts as Screen.Main. It becomes Screen.Loaded on every onPageFinished, including when the
     * inline offline or error page finishes, so Loaded means only that some page finished. It
     * becomes Screen.Error only from loadContent.
     */
    val currentScreen: StateFlow<Screen> = _currentScreen

    // Variables de estado
    private var isShowingErrorPage = false
    // The offline or error page is loading: its own start must not clear isShowingErrorPage
    private var errorPageLoading = false
    // SharedPreferences para guardar URLs
    private val prefs: SharedPreferences by lazy {
        // A private preferences file that holds only KEY_LAST_URL and KEY_ATTEMPTED_URL. It is
        // created on first access, so simply building this object does no disk work.
        context.getSharedPreferences("webview_prefs", Context.MODE_PRIVATE)
    }

    // Referencia al NetworkManager
    private val networkManager: NetworkManager by lazy {
        // If getInstance with the given context throws, the call is retried with the application
        // context. An exception from the second call escapes to whoever touched the property, and
        // because lazy does not cache failures, the next access tries again.
        try {
            NetworkManager.getInstance(context)
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error obteniendo NetworkManager, creando instancia local", e)
            NetworkManager.getInstance(context.applicationContext)
        }
    }

/**
 * Kept so that cleanup() can unregister the same instance that was registered. It stays null until
 * setupNetworkMonitoring succeeds and returns to null after a successful unregister.
 */
private var networkCallback: NetworkManager.NetworkCallback? = null

/**
 * Call this once, before loading content. Each step has its own catch, so a failing step is logged
 * and the remaining steps still run. The steps run in this order: settings, page client, chrome
 * client, JavaScript bridge, network monitoring.
 */
fun configure() {
    // setupBasicWebViewSettings and setupNetworkMonitoring catch their own exceptions. This outer
    // catch is reached only when one of the fallback assignments inside the inner catch blocks
    // throws.
    try {
        // Configurar por partes; cada fallo parcial se registra y se continúa
        setupBasicWebViewSettings()

        try {
            // The fallback client below has no overrides. That means no offline or error pages, no
            // handling of the custom schemes and no saving of URLs.
            setupWebViewClient()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error configurando WebViewClient", e)
            // Configurar un cliente básico si falla
            webView.webViewClient = object : WebViewClient() {}
        }

        try {
            // The fallback chrome client shows no JavaScript dialogs and has no fullscreen video
            // support.
            setupWebChromeClient()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error configurando WebChromeClient", e)
            // Configurar un cliente básico si falla
            webView.webChromeClient = WebChromeClient()
        }

        try {
            // There is no fallback here. Without the bridge, the buttons and timers on the offline
            // and error pages cannot reach native code.
            setupJavascriptInterface()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error configurando JavaScript Interface", e)
        }

        try {
            setupNetworkMonitoring()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error configurando monitoreo de red", e)
        }
    } catch (e: Exception) {
        Log.e("WebViewConfig", "Error crítico configurando WebView", e)
        // Intentar configuración mínima si todo lo demás falla
        setupMinimalWebViewSettings()
    }
}
    // Configuración básica de WebView
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupBasicWebViewSettings() {
        // The whole block is wrapped in a catch. If any setter throws, the setters after it are
        // skipped and only the three core settings in the catch are retried.
        try {
            val webSettings = webView.settings

            // JavaScript must stay on, because the offline and error pages call androidInterface
            // and use setInterval.
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.databaseEnabled = false
            // LOAD_DEFAULT uses cached responses according to their HTTP cache headers. It does
            // not serve stale content when offline, which is why the offline page exists.
            webSettings.cacheMode = WebSettings.LOAD_DEFAULT
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)

            // offscreenPreRaster only exists from API 23, so it is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                webSettings.offscreenPreRaster = true
            }

            // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
            webSettings.setSupportZoom(true)
            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = false

            webSettings.defaultTextEncodingName = "UTF-8"

            // The platform's default user agent is kept and a fixed suffix is appended, so servers
            // receive both. Running this method again on the same WebView would append the suffix
            // a second time.
            webSettings.userAgentString = webSettings.userAgentString + " SyleLin"

            // Pages are laid out at their meta viewport width and then initially zoomed out to fit
            // the screen.
            webSettings.useWideViewPort = true
            webSettings.loadWithOverviewMode = true

            // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
            // blocking all of them.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        } catch (e: Exception) {
            // Only the three settings the pages depend on most are retried. Zoom, user agent and
            // viewport keep their defaults.
            Log.e("WebViewConfig", "Error configurando opciones básicas del WebView", e)
            // Intentar configuración mínima última de emergencia
            try {
                webView.settings.javaScriptEnabled = true
                webView.settings.domStorageEnabled = true
                webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
            } catch (ex: Exception) {
                Log.e("WebViewConfig", "Error crítico configurando WebView", ex)
            }
        }
    }

    // Configuración mínima en caso de fallo
    private fun setupMinimalWebViewSettings() {
        // This path differs from the basic one: DOM storage is switched off, and plain clients
        // replace any custom ones. So after this, none of the scheme routing or error handling is
        // active.
        try {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = false
            webView.webViewClient = object : WebViewClient() {}
            webView.webChromeClient = WebChromeClient()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error crítico configurando WebView mínimo", e)
        }
    }

    /**
     * Configura el monitoreo de la conexión de red
     */
    private fun setupNetworkMonitoring() {
        try {
            // Crear callback para eventos de red
            networkCallback = object : NetworkManager.NetworkCallback() {
                // This may be called off the main thread. The work is posted to Dispatchers.Main
                // because the WebView must be used there. It only retries when an error or offline
                // page is currently showing, so a working page is never reloaded when the network
                // comes back.
                override fun onNetworkAvailable() {
                    Log.d("WebViewConfig", "Red disponible, verificando si hay URL pendiente")
                    coroutineScope.launch(Dispatchers.Main) {
                        // Si estamos mostrando página de error, intentar recargar
                        if (isShowingErrorPage) {
                            Log.d("WebViewConfig", "Mostrando página de error, intentando recargar")
                            retryLoading()
                        }
                    }
                }

                // Losing the network changes nothing by itself. The offline page appears only when
                // a load fails or a load is requested while offline.
                override fun onNetworkLost() {
                    Log.d("WebViewConfig", "Red perdida")
                }
            }

            // Registrar el callback
            networkManager.registerCallback(networkCallback!!)
            // If registerCallback throws, networkCallback still holds the created object, and
            // cleanup() will try to unregister it.
            Log.d("WebViewConfig", "Monitoreo de red configurado")
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error configurando monitoreo de red", e)
        }
    }
    // Configurar WebViewClient
    private fun setupWebViewClient() {
        webView.webViewClient = object : WebViewClient() {
            // Runs for every page start, including the inline offline and error pages. Those pages
            // are loaded with a null base URL, which WebView reports as about:blank, and
            // isValidUrl rejects that, so they are never saved as the last URL.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Worked case: showOfflineMessage sets errorPageLoading to true, and that page's
                // start resets it to false while isShowingErrorPage stays true. The next real page
                // start then clears isShowingErrorPage.
                Log.d("WebViewConfig", "Iniciando carga de página: $url")

                // Resetear estado de error, salvo al arrancar la propia página de error u offline
                if (errorPageLoading) errorPageLoading = false else isShowingErrorPage = false

                // Guardar la URL como última URL visitada
                if (url != null && isValidUrl(url)) {
                    saveLastUrl(url)
                }

                // The caller is notified only after the URL has been saved. That way a callback
                // that reads the preferences already sees this URL.
                onPageStarted?.invoke(url)
            }


            // The offline and error pages also reach this point. Callers therefore receive their
            // about:blank URL and Screen.Loaded as well.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("WebViewConfig", "Página cargada: $url")
                _currentScreen.value = Screen.Loaded
                onPageFinished?.invoke(url)
            }

            // This is the legacy overload. From API 23 the platform calls the WebResourceRequest
            // overload below, which here does not call super, so in practice this one serves older
            // Android versions. It has no main-frame flag, so it acts only when the failing URL
            // matches the view's URL, the saved last URL or the saved attempted URL. This filters
            // out most subresource failures.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                Log.e("WebViewConfig", "Error cargando URL: $failingUrl, código: $errorCode, descripción: $description")

                // Verificar si el error se produjo en la URL principal
                if (view?.url == failingUrl || failingUrl == getLastUrl() || failingUrl == getAttemptedUrl()) {
                    // Codes -2, -8, -6 and -1 count as network failures, and so does any error
                    // while NetworkManager reports no network. Example: code -2 gives the offline
                    // page. Any other code while the network is up gives the generic error page.
                    val networkError = errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT ||
                            errorCode == ERROR_CONNECT || errorCode == ERROR_UNKNOWN ||
                            !isNetworkAvailable()

                    // Guardar la URL que se intentó cargar
                    if (failingUrl != null && isValidUrl(failingUrl)) {
                        // Saving the failed URL lets retryLoading reload exactly this address
                        // later, because the attempted URL takes priority over the last URL.
                        saveAttemptedUrl(failingUrl)
                    }

                    isShowingErrorPage = true

                    if (networkError) {
                        showOfflineMessage()
                    } else {
                        // Passing 0 matches neither 404 nor 500..599 in showErrorPage, so the page
                        // shows the "unexpected error" text.
                        showErrorPage(0) // Error genérico
                    }
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                val url = request?.url?.toString()
                // A null error falls back to ERROR_UNKNOWN. That is itself classed as a network
                // error, so the offline page is shown.
                val errorCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) {
                    error.errorCode
                } else {
                    ERROR_UNKNOWN
                }

                val errorDescription = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) {
                    error.description?.toString() ?: "Unknown error"
                } else {
                    "Unknown error"
                }

                // Every failed resource is logged, including images and scripts, but only
                // main-frame failures change the page.
                Log.e("WebViewConfig", "Error cargando recurso: $url, código: $errorCode, descripción: $errorDescription")

                // Solo procesar errores de la URL principal
                if (request?.isForMainFrame() == true) {
                    // The classification is the same as in the legacy overload: the four listed
                    // codes, or no network at all, lead to the offline page.
                    val networkError = errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT ||
                            errorCode == ERROR_CONNECT || errorCode == ERROR_UNKNOWN ||
                            !isNetworkAvailable()

                    // Guardar la URL que se intentó cargar
                    if (url != null && isValidUrl(url)) {
                        saveAttemptedUrl(url)
                    }

                    isShowingErrorPage = true

                    if (networkError) {
                        showOfflineMessage()
                    } else {
                        showErrorPage(0) // Error genérico
                    }
                }
            }

            // Only main-frame responses with status 404 or 500 and above replace the page.
            // Example: a 403 or 401 is only logged, and the server's own response body stays
            // visible.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                val url = request?.url?.toString()
                // A null response becomes 0, which fails the status test below, so nothing is
                // replaced.
                val statusCode = errorResponse?.statusCode ?: 0

                Log.e("WebViewConfig", "Error HTTP: $url, código: $statusCode")

                // Solo procesar errores de la URL principal
                if (request?.isForMainFrame() == true && (statusCode >= 500 || statusCode == 404)) {
                    // Guardar la URL que se intentó cargar
                    if (url != null && isValidUrl(url)) {
                        saveAttemptedUrl(url)
                    }

                    isShowingErrorPage = true
                    // The real status is passed on so that 404 and 5xx get their own wording on
                    // the error page.
                    showErrorPage(statusCode)
                }
            }

            // Returning true means this class handled the URL and the WebView will not navigate.
            // Returning false lets the WebView load the URL itself, after which onPageStarted
            // saves it. On newer APIs the default request-based overload delegates to this String
            // version.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A null URL is left for the WebView to handle.
                if (url == null) return false

                when {
                    // Manejar esquema "f:" para abrir en navegador externo
                    url.startsWith("f:") -> {
                        // Only the two-character prefix is removed. Example: "f:abc" becomes
                        // "abc", which is passed on unchanged. In the offline branch the stripped
                        // URL is not saved as attempted, so a later retry reloads whatever
                        // attempted or last URL was stored before.
                        val externalUrl = url.substring(2)

                        // Para URLs externas, verificar conectividad
                        if (isNetworkAvailable()) {
                            onExternalUrlRequested?.invoke(externalUrl)
                        } else {
                            Log.w("WebViewConfig", "Sin conexión a internet para abrir URL externa: $externalUrl")
                            showOfflineMessage()
                            isShowingErrorPage = true
                        }
                        return true
                    }

                    // Manejar esquema "go:" para referencias
                    url.startsWith("go:") -> {
                        // Everything after the first "go:" is the reference. Example:
                        // "go:chapter2" gives "chapter2". The URL is consumed even when no
                        // callback was supplied.
                        val reference = url.substringAfter("go:")
                        onReferenceRequested?.invoke(reference)
                        return true
                    }

                    // Manejar esquemas especiales (tel:, mailto:, etc.)
                    url.startsWith("market://") || url.startsWith("tel:") || 
                    url.startsWith("mailto:") || url.startsWith("geo:") || 
                    url.startsWith("intent:") || url.startsWith("sms:") -> {
                        Log.d("WebViewConfig", "Detectado esquema especial: $url")

                        // Sin conexión, las URLs de market muestran el mensaje offline
                        if (!isNetworkAvailable() && url.startsWith("market://")) {
                            Log.w("WebViewConfig", "Sin conexión a internet para abrir URL externa: $url")
                            showOfflineMessage()
                            isShowingErrorPage = true
                        } else {
                            // Delegar al manejador de URLs externo
                            onExternalUrlRequested?.invoke(url)
                        }

                        // En cualquier caso, retornamos true para indicar que manejamos la URL
                        return true
                    }

                    // Todo lo demás se carga normalmente
                    else -> {
                        // URLs web normales o locales, verificar conectividad solo para URLs remotas
                        if (!url.startsWith("file:") && !url.startsWith("about:") && 
                            !isNetworkAvailable()) {
                            // file: and about: URLs skip the connectivity check. Every other URL,
                            // including http and https, is blocked while offline, stored as
                            // attempted and replaced by the offline page.
                            Log.w("WebViewConfig", "Sin conexión a internet para cargar URL: $url")

                            // Guardar la URL que se intentó cargar
                            saveAttemptedUrl(url)

                            showOfflineMessage()
                            isShowingErrorPage = true
                            return true
                        }

                        // Returning false lets the WebView load the URL normally.
                        return false
                    }
                }
            }
        }
    }

    // Configuración de WebChromeClient
    private fun setupWebChromeClient() {
        // Besides the JavaScript dialogs, this client keeps the fullscreen state in its own
        // fields. That state lives as long as this client instance.
        webView.webChromeClient = object : WebChromeClient() {
            // Manejo de alertas JavaScript
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Returning true tells the WebView that the app shows the dialog. The page's alert
                // call stays blocked until OK confirms the result. The context must be able to
                // host a dialog, which in practice means an Activity.
                AlertDialog.Builder(context)
                    .setTitle("Notificaciones")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .create()
                    .show()
                return true
            }

            // Manejo de confirmaciones JavaScript
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // OK resolves the page's confirm() to true, and Cancel resolves it to false.
                AlertDialog.Builder(context)
                    .setTitle("Notificaciones")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ -> result?.confirm() }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> result?.cancel() }
                    .create()
                    .show()
                return true
            }

            // Variables para el modo pantalla completa
            private var customView: View? = null
            // The callback is kept so that onHideCustomView can tell the WebView when fullscreen
            // has ended.
            private var customViewCallback: CustomViewCallback? = null
            // The orientation and system UI flags captured on entry are written back by
            // onHideCustomView.
            private var originalOrientation = 0
            private var originalSystemUiVisibility = 0

            // Called when page content such as a video asks to go fullscreen. The view the WebView
            // supplies is laid over the Activity's decor view, and the WebView itself is hidden.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // If a fullscreen view is already showing, a second request closes the current one
                // and returns without showing the new view.
                if (customView != null) {
                    onHideCustomView()
                    return
                }

                // Guardar la vista y orientación originales
                customView = view
                // When the context is not an Activity, the defaults (unspecified orientation,
                // flags 0) are stored. In that case the view is never attached, but the WebView is
                // still hidden below.
                originalOrientation = (context as? Activity)?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                // The system UI flags are saved here so that exiting fullscreen restores the exact
                // previous bars state.
                originalSystemUiVisibility = (context as? Activity)?.window?.decorView?.systemUiVisibility ?: 0
                customViewCallback = callback

                // Agregar la vista a la actividad
                (context as? Activity)?.let { activity ->
                    activity.window.decorView.let { decorView ->
                        (decorView as FrameLayout).addView(
                            customView, 
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                    }

                    // Configurar la actividad para modo pantalla completa
                    activity.window.decorView.systemUiVisibility = (
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            )

                    // Forzar orientación horizontal
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }

                // Ocultar la WebView normal
                webView.visibility = View.GONE

                // From here until onHideCustomView, the page's own view stays GONE and the custom
                // view covers the whole window.
                Log.d("WebViewConfig", "Modo pantalla completa activado")
            }

            // Undoes onShowCustomView in reverse order: it shows the WebView, removes the overlay,
            // restores the UI flags and orientation, and then notifies the WebView.
            override fun onHideCustomView() {
                // Mostrar la WebView normal
                webView.visibility = View.VISIBLE

                // Restaurar la actividad al modo normal
                (context as? Activity)?.let { activity ->
                    activity.window.decorView.let { decorView ->
                        (decorView as FrameLayout).removeView(customView)
                    }

                    // Restaurar la visibilidad del sistema UI
                    activity.window.decorView.systemUiVisibility = originalSystemUiVisibility

                    // Restaurar la orientación
                    activity.requestedOrientation = originalOrientation
                }

                // Limpieza de recursos
                customView = null
                // Notifying the callback lets the WebView take the content back out of fullscreen.
                // The field is cleared afterwards so the callback is not notified twice.
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null

                Log.d("WebViewConfig", "Modo pantalla completa desactivado")
            }
        }
    }

    // Configuración de JavaScript Interface
    @SuppressLint("JavascriptInterface")
    private fun setupJavascriptInterface() {
        // The object is exposed to page JavaScript as window.androidInterface, and the inline
        // offline and error pages rely on it. Bridge methods run on a WebView background thread.
        // Methods that touch the WebView therefore post to Dispatchers.Main, while the two getters
        // only read preferences and network state directly.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun isNetworkAvailable(): Boolean {
                // The result is returned to JavaScript as a boolean. An exception inside the check
                // becomes false.
                return this@WebViewConfig.isNetworkAvailable()
            }

            @JavascriptInterface
            fun retryConnection() {
                // Both page buttons and both page timers call this method, which is how the inline
                // pages trigger retryLoading.
                coroutineScope.launch(Dispatchers.Main) {
                    retryLoading()
                }
            }

            @JavascriptInterface
            fun getLastUrl(): String {
                // Returns "about:blank" when no URL has been saved yet.
                return this@WebViewConfig.getLastUrl()
            }

            @JavascriptInterface
            fun goBack() {
                coroutineScope.launch(Dispatchers.Main) {
                    // canGoBack is checked first, so calling this method with no history does
                    // nothing.
                    if (webView.canGoBack()) {
                        webView.goBack()
                    }
                }
            }
        }, "androidInterface")
    }

    /**
     * Intenta volver a cargar la URL actual después de una recuperación de conexión
     */
    internal fun retryLoading() {
        // Chooses what to reload in this order: the saved attempted URL, then the last saved URL
        // unless it is the about:blank default, then the fixed base URL. Example: attempted is
        // empty and last is about:blank, so the base URL is loaded. When offline, the offline page
        // is shown again instead.
        if (isNetworkAvailable()) {
            Log.d("WebViewConfig", "Conexión disponible, recargando página")

            // Obtener la URL que se intentó cargar (tiene prioridad)
            val attemptedUrl = getAttemptedUrl()

            // An empty string means no attempted URL is stored. getAttemptedUrl returns "" both
            // when the key is missing and when reading it fails.
            if (attemptedUrl.isNotEmpty()) {
                Log.d("WebViewConfig", "Cargando URL intentada: $attemptedUrl")
                // The attempted URL is removed before loading. If this load fails again, the error
                // handlers store it again. If it succeeds, the next retry falls back to the last
                // URL.
                prefs.edit().remove(KEY_ATTEMPTED_URL).apply()
                loadUrl(attemptedUrl)
            } else {
                // Si no hay URL intentada, usar la última URL válida
                val lastUrl = getLastUrl()

                // DEFAULT_URL marks "nothing saved". about:blank is never saved anyway, because
                // isValidUrl rejects about: URLs.
                if (lastUrl != DEFAULT_URL) {
                    Log.d("WebViewConfig", "Cargando última URL válida: $lastUrl")
                    loadUrl(lastUrl)
                } else {
                    // Si no hay ninguna URL guardada, cargar la URL base
                    Log.d("WebViewConfig", "No hay URL válida, cargando URL base")
                    // The fixed base address is used only when neither an attempted URL nor a last
                    // URL exists.
                    loadUrl("https://content.example/home") // URL base
                }
            }

            // The flag is cleared right after the load is requested. The next page start also
            // clears it unless that start belongs to an inline error page.
            isShowingErrorPage = false
        } else {
            Log.d("WebViewConfig", "Sin conexión, mostrando mensaje offline nuevamente")
            showOfflineMessage()
            isShowingErrorPage = true
        }
    }

    // Métodos para cargar contenido
    fun loadContent(type: String, content: String) {
        // The work is posted to the main thread, so this method can be called from any thread. It
        // returns before anything has loaded.
        coroutineScope.launch(Dispatchers.Main) {
            try {
                // "url" goes through loadUrl with its scheme and connectivity checks. "html" is
                // loaded with no base URL and no connectivity check. Any other type only sets
                // Screen.Error.
                when (type) {
                    "url" -> loadUrl(content)
                    "html" -> webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
                    else -> {
                        Log.e("WebViewConfig", "Tipo de contenido desconocido: $type")
                        _currentScreen.value = Screen.Error("Tipo de contenido desconocido")
                    }
                }
            } catch (e: Exception) {
                // Exceptions thrown while the load is being started are turned into Screen.Error,
                // using the message or "Error" when there is none. Failures that happen later
                // during loading go to the WebViewClient instead.
                Log.e("WebViewConfig", "Error cargando contenido: ${e.message}")
                _currentScreen.value = Screen.Error(e.message ?: "Error")
            }
        }
    }

    /**
     * Carga una URL comprobando antes la conectividad para URLs HTTP/HTTPS
     * Sin conexión, guarda la URL como intentada y muestra el mensaje offline
     */
    internal fun loadUrl(url: String) {
        // Comprobar esquemas especiales primero
        if (url.startsWith("market://") || url.startsWith("tel:") || 
            url.startsWith("mailto:") || url.startsWith("geo:") || 
            url.startsWith("intent:") || url.startsWith("sms:")) {
            // Special schemes are handed to the external callback and return early. They are never
            // saved and never loaded in the WebView.
            Log.d("WebViewConfig", "Detectado esquema especial en loadUrl: $url")

            // Delegar al manejador externo sin validar conectividad
            onExternalUrlRequested?.invoke(url)
            return
        }

        // Validar conectividad solo para URLs HTTP/HTTPS
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Only http and https are checked for connectivity. file:, about: and other schemes go
            // straight to the WebView.
            if (!isNetworkAvailable()) {
                Log.w("WebViewConfig", "Sin conexión a internet para cargar URL: $url")

                // Guardar esta URL como la intentada
                saveAttemptedUrl(url)

                showOfflineMessage()
                isShowingErrorPage = true
                return
            }
        }
        // Guardar la URL antes de intentar cargarla
        if (isValidUrl(url)) {
            // The URL is saved before the load starts, so it stays the last URL even if loading
            // fails. onPageStarted saves it again once the page actually starts.
            saveLastUrl(url)
        }

        // Cargar la URL (para URLs http, https, file, etc.)
        webView.loadUrl(url)
    }

    // Funciones para manejo de URLs

    // Comprobar si una URL es válida para guardar como última URL
    private fun isValidUrl(url: String): Boolean {
        // Las URLs de error interno no son válidas
        return when {
            // Esquemas especiales siempre se consideran válidos
            url.startsWith("market://") || url.startsWith("tel:") || 
            url.startsWith("mailto:") || url.startsWith("geo:") || 
            url.startsWith("intent:") || url.startsWith("sms:") -> true
            // Order matters. The special schemes match first, so they are accepted even if they
            // contain "error" or "offline". about: and data: URLs, which include the inline pages,
            // are rejected.
            url.startsWith("about:") -> false
            url.startsWith("data:") -> false
            // These are plain case-sensitive substring tests on the whole URL. Any host, path or
            // query containing "error" or "offline" is rejected, and such a URL is then never
            // stored as last or attempted.
            url.contains("error") -> false
            url.contains("offline") -> false
            else -> true
        }
    }

    // Guardar la última URL válida
    private fun saveLastUrl(url: String) {
        // Failures are only logged. apply() writes to disk asynchronously, but the new value is
        // visible to later reads right away.
        try {
            Log.d("WebViewConfig", "Guardando última URL válida: $url")
            prefs.edit().putString(KEY_LAST_URL, url).apply()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error guardando última URL", e)
        }
    }

    // Guardar la URL que se intentó cargar
    private fun saveAttemptedUrl(url: String) {
        try {
            Log.d("WebViewConfig", "Guardando URL intentada: $url")
            prefs.edit().putString(KEY_ATTEMPTED_URL, url).apply()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error guardando URL intentada", e)
        }
    }

    // Obtener la última URL válida
    private fun getLastUrl(): String {
        return try {
            // The default covers both a missing key and a null value. Callers compare the result
            // to DEFAULT_URL to detect "nothing saved".
            prefs.getString(KEY_LAST_URL, DEFAULT_URL) ?: DEFAULT_URL
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error obteniendo última URL", e)
            DEFAULT_URL
        }
    }

    // Obtener la URL que se intentó cargar
    private fun getAttemptedUrl(): String {
        return try {
            // An empty result means "no attempted URL". retryLoading checks only for emptiness.
            prefs.getString(KEY_ATTEMPTED_URL, "") ?: ""
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error obteniendo URL intentada", e)
            ""
        }
    }

    // Verificar disponibilidad de red usando NetworkManager
    private fun isNetworkAvailable(): Boolean {
        return try {
            // Any failure to reach NetworkManager counts as offline. Callers then show the offline
            // page instead of trying to load.
            networkManager.isNetworkAvailable()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error verificando conectividad", e)
            false
        }
    }

    // Mostrar mensaje de error cuando no hay conexión
    private fun showOfflineMessage() {
        // Inline HTML with no base URL, so it needs no network. Its button calls
        // androidInterface.retryConnection. Its script polls androidInterface.isNetworkAvailable
        // every 10 seconds and calls retryConnection once that returns true, so the page leaves by
        // itself when the network is back.
        val offlineHtml = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <style>
                    body { 
                        font-family: Arial, sans-serif; 
                        text-align: center; 
                        padding: 20px; 
                        color: #333;
                        background-color: #f8f9fa;
                    }
                    .container {
                        max-width: 500px;
                        margin: 0 auto;
                        padding: 20px;
                        background-color: white;
                        border-radius: 8px;
                        box-shadow: 0 2px 10px rgba(0,0,0,0.1);
                    }
                    .offline-icon {
                        font-size: 48px;
                        margin-bottom: 20px;
                    }
                    .message {
                        font-size: 18px;
                        margin-bottom: 20px;
                        font-weight: bold;
                    }
                    .submessage {
                        font-size: 14px;
                        margin-bottom: 20px;
                        color: #666;
                    }
                    .retry-button {
                        background-color: #4285f4;
                        color: white;
                        border: none;
                        padding: 12px 24px;
                        border-radius: 4px;
                        font-size: 16px;
                        cursor: pointer;
                        transition: background-color 0.3s;
                    }
                    .retry-button:hover {
                        background-color: #3367d6;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="offline-icon">📶</div>
                    <div class="message">Sin conexión a Internet</div>
                    <div class="submessage">No se puede cargar el contenido en este momento</div>
                    <div>Verifica tu conexión e intenta nuevamente</div>
                    <br>
                    <button class="retry-button" onclick="androidInterface.retryConnection()">Reintentar</button>
                </div>
                
                <script>
                    // Intentar reconectar automáticamente cada 10 segundos
                    setInterval(function() {
                        if (androidInterface.isNetworkAvailable()) {
                            androidInterface.retryConnection();
                        }
                    }, 10000);
                </script>
            </body>
            </html>
        """.trimIndent()

        // The flag must be set before the load. When this page's onPageStarted fires, it consumes
        // the flag instead of clearing isShowingErrorPage. Without it, the offline page would mark
        // itself as not showing an error, and network recovery would not retry.
        errorPageLoading = true
        webView.loadDataWithBaseURL(null, offlineHtml, "text/html", "UTF-8", null)
    }

    // Mostrar página de error genérica
    private fun showErrorPage(statusCode: Int) {
        // The subtitle depends on statusCode: 404 gives the "not found" text, 500 to 599 gives the
        // server text, and anything else, including 0, gives the generic text. Its timer retries
        // every 15 seconds whenever the network is up, so the failed URL is requested again at
        // that rate even when the cause was the server.
        val errorHtml = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <style>
                    body { 
                        font-family: Arial, sans-serif; 
                        text-align: center; 
                        padding: 20px; 
                        color: #333;
                        background-color: #f8f9fa;
                    }
                    .container {
                        max-width: 500px;
                        margin: 0 auto;
                        padding: 20px;
                        background-color: white;
                        border-radius: 8px;
                        box-shadow: 0 2px 10px rgba(0,0,0,0.1);
                    }
                    .error-icon {
                        font-size: 48px;
                        margin-bottom: 20px;
                    }
                    .message {
                        font-size: 18px;
                        margin-bottom: 20px;
                        font-weight: bold;
                    }
                    .submessage {
                        font-size: 14px;
                        margin-bottom: 20px;
                        color: #666;
                    }
                    .button-container {
                        display: flex;
                        justify-content: center;
                        gap: 10px;
                    }
                    .retry-button {
                        background-color: #4285f4;
                        color: white;
                        border: none;
                        padding: 12px 24px;
                        border-radius: 4px;
                        font-size: 16px;
                        cursor: pointer;
                        transition: background-color 0.3s;
                    }
                    .back-button {
                        background-color: #f1f1f1;
                        color: #333;
                        border: none;
                        padding: 12px 24px;
                        border-radius: 4px;
                        font-size: 16px;
                        cursor: pointer;
                        transition: background-color 0.3s;
                    }
                    .retry-button:hover {
                        background-color: #3367d6;
                    }
                    .back-button:hover {
                        background-color: #e0e0e0;
                    }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="error-icon">⚠️</div>
                    <div class="message">No se pudo cargar el contenido</div>
                    <div class="submessage">
                        ${if (statusCode == 404) 
                            "El contenido solicitado no se encuentra disponible." 
                          else if (statusCode in 500..599) 
                            "Hay un problema con el servidor. Intenta más tarde." 
                          else 
                            "Ocurrió un error inesperado."}
                    </div>
                    <br>
                    <div class="button-container">
                        <button class="retry-button" onclick="androidInterface.retryConnection()">Reintentar</button>
                        <button class="back-button" onclick="androidInterface.goBack()">Volver</button>
                    </div>
                </div>
                
                <script>
                    // Intentar reconectar automáticamente cada 15 segundos
                    setInterval(function() {
                        if (androidInterface.isNetworkAvailable()) {
                            androidInterface.retryConnection();
                        }
                    }, 15000);
                </script>
            </body>
            </html>
        """.trimIndent()

        // Set before loading for the same reason as in showOfflineMessage: it keeps
        // isShowingErrorPage true through this page's start.
        errorPageLoading = true
        webView.loadDataWithBaseURL(null, errorHtml, "text/html", "UTF-8", null)
    }

    /**
     * Limpia recursos utilizados por el WebView
     */
    fun cleanup() {
        // Every step is guarded, and an exception stops the remaining WebView steps. After
        // destroy() the WebView and this object must not be used again. Like other WebView calls,
        // this belongs on the main thread.
        try {
            // Eliminar callback de red
            networkCallback?.let { callback ->
                try {
                    // The callback is unregistered first, so a late network event cannot call
                    // retryLoading on a destroyed WebView. networkCallback is cleared only when
                    // unregistering succeeds.
                    networkManager.unregisterCallback(callback)
                    networkCallback = null
                    Log.d("WebViewConfig", "Callback de red desregistrado")
                } catch (e: Exception) {
                    Log.e("WebViewConfig", "Error desregistrando callback de red", e)
                }
            }

            // Limpiar WebView
            webView.stopLoading()
            // Loading is stopped first, then history, cache (including disk files, because of
            // true) and form data are cleared. Only after that is the WebView destroyed.
            webView.clearHistory()
            webView.clearCache(true)
            webView.clearFormData()
            webView.destroy()
        } catch (e: Exception) {
            Log.e("WebViewConfig", "Error limpiando WebView", e)
        }
    }

    /**
     * Establece un directorio de datos personalizado para WebView
     * @param suffix Sufijo del directorio de datos
     */
    fun setWebViewDataDirectory(suffix: String) {
        // Solo es necesario en Android P y superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The suffix is process-wide. WebView accepts it only before any WebView is used
                // in the process, and otherwise throws, which the catch logs. Calling it on an
                // instance whose WebView already exists therefore usually ends in the catch.
                WebView.setDataDirectorySuffix(suffix)
                Log.d("WebViewConfig", "Directorio de datos de WebView configurado correctamente")
            } catch (e: Exception) {
                Log.e("WebViewConfig", "Error configurando directorio de datos de WebView", e)
            }
        } else {
            // Below API 28 nothing is set, and all WebViews share the default data directory.
            Log.d("WebViewConfig", "setDataDirectorySuffix no es necesario en Android < P")
        }
    }

    /**
     * Keys and defaults shared by the preference helpers and retryLoading. The negative codes are
     * the WebView error codes that the page client treats as network failures.
     */
    private companion object {
        private const val KEY_LAST_URL = "last_valid_url"
        private const val KEY_ATTEMPTED_URL = "attempted_url"
        /**
         * Serves as both the stored default and the "nothing saved" marker compared in
         * retryLoading.
         */
        private const val DEFAULT_URL = "about:blank"

        // Códigos de error WebView
        private const val ERROR_UNKNOWN = -1
        private const val ERROR_HOST_LOOKUP = -2
        private const val ERROR_CONNECT = -6
        private const val ERROR_TIMEOUT = -8
    }
}
