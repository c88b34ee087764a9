package zuper.series.turcas.notifications

import android.app.Activity
import android.text.TextUtils
import android.text.format.DateFormat
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import zuper.series.turcas.model.NotificationItem
import zuper.series.turcas.services.NotificationHistoryService
import zuper.series.turcas.utils.LogUtils
import zuper.series.turcas.webview.WebViewManager

/**
 * Clase que gestiona el historial de notificaciones de la aplicación
 * y lo muestra en un WebView.
 */
class NotificationManager(
    private val activity: Activity,
    private val coroutineScope: CoroutineScope,
    private val webView: WebView,
    private val onUnreadStatusChanged: (Boolean) -> Unit
) {

    private val notificationService = NotificationHistoryService(activity)
    private var jsInterfaceAdded = false

    // Referencia al WebViewManager
    private var webViewManager: WebViewManager? = null

    /**
     * Carga y muestra el historial de notificaciones en formato web.
     * Las notificaciones se formatean con HTML y se muestran en el WebView.
     * Incluye opciones para borrar notificaciones individuales o todas a la vez.
     */
    fun loadNotifications() {
        coroutineScope.launch {
            try {
                val notifications = notificationService.getNotifications()
                val html = generateNotificationsHtml(notifications)

                // The interface is registered only once per manager. The flag is set even when
                // `setupJavaScriptInterface` logged an error, so registration is not retried on
                // later loads.
                if (!jsInterfaceAdded) {
                    setupJavaScriptInterface()
                    jsInterfaceAdded = true
                }

                // Usar WebViewManager si está disponible, sino fallback al método original
                webViewManager?.let { manager ->
                    manager.loadHtml(html)
                } ?: run {
                    LogUtils.w(
                        "NotificationManager",
                        "WebViewManager no disponible, usando WebView directamente"
                    )
                    // A null base URL gives the page an about:blank origin. Only absolute URLs
                    // passed to `openUrl` will navigate anywhere.
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }

            } catch (e: Exception) {
                // Failures are only logged; the WebView keeps whatever content it showed before.
                LogUtils.e("NotificationManager", "Error cargando notificaciones", e)
            }
        }
    }

    /**
     * Configura la interfaz JavaScript para el WebView de notificaciones
     */
    private fun setupJavaScriptInterface() {
        try {
            val jsInterface = NotificationsJSInterface()
            // The name must match the `window.notificationsInterface` calls in the generated script,
            // and differ from WebViewConfig's `androidInterface`, which the offline and error pages
            // call. An injected object only becomes visible to pages loaded after this call, so it
            // has to run before the HTML below is loaded.
            webView.addJavascriptInterface(jsInterface, "notificationsInterface")
            LogUtils.d("NotificationManager", "Interfaz JavaScript configurada correctamente")
        } catch (e: Exception) {
            LogUtils.e("NotificationManager", "Error configurando interfaz JavaScript", e)
        }
    }

    /**
     * Borra una notificación específica del historial.
     *
     * @param id ID de la notificación a borrar
     */
    private fun deleteNotificationInternal(id: Long) {
        coroutineScope.launch {
            try {
                // The list is re-read after deleting, so the view reflects what is actually stored
                // rather than removing one row locally.
                notificationService.deleteNotification(id)
                // Recargar notificaciones para actualizar la vista
                val notifications = notificationService.getNotifications()
                val html = generateNotificationsHtml(notifications)

                // This falls back to the WebView directly whenever no manager has been set via
                // `setWebViewManager`.
                webViewManager?.loadHtml(html) ?: run {
                    LogUtils.w(
                        "NotificationManager",
                        "WebViewManager no disponible, usando WebView directamente"
                    )
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }
                // Unread state can change after a delete, so it is recomputed. This starts a
                // separate coroutine, so the callback may fire after this one finishes.
                checkUnreadNotifications()
            } catch (e: Exception) {
                LogUtils.e("NotificationManager", "Error borrando notificación", e)
            }
        }
    }

    /**
     * Borra todas las notificaciones del historial.
     */
    private fun clearAllNotificationsInternal() {
        coroutineScope.launch {
            try {
                notificationService.clearAllNotifications()
                // Actualizar la vista con la lista vacía
                val html = generateNotificationsHtml(emptyList())

                webViewManager?.loadHtml(html) ?: run {
                    LogUtils.w(
                        "NotificationManager",
                        "WebViewManager no disponible, usando WebView directamente"
                    )
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                }
                // Recomputed after clearing, for the same reason as after a single delete.
                checkUnreadNotifications()
            } catch (e: Exception) {
                LogUtils.e("NotificationManager", "Error borrando notificaciones", e)
            }
        }
    }

    /**
     * Verifica el estado de notificaciones no leídas.
     * Informa el resultado mediante onUnreadStatusChanged.
     */
    fun checkUnreadNotifications() {
        coroutineScope.launch {
            try {
                val hasUnread = notificationService.hasUnreadNotifications()
                // The result is reported on every check, even when it has not changed since the
                // last one.
                onUnreadStatusChanged(hasUnread)
            } catch (e: Exception) {
                LogUtils.e("NotificationManager", "Error verificando notificaciones", e)
            }
        }
    }

    // Escapa texto para insertarlo en HTML
    private fun escapeHtml(value: Any?): String = TextUtils.htmlEncode(value.toString())

    // Escapa texto para un literal JavaScript entre comillas simples dentro de un atributo HTML
    private fun escapeJsInAttribute(value: Any?): String =
        TextUtils.htmlEncode(value.toString().replace("\\", "\\\\").replace("'", "\\'"))

    /**
     * Genera el HTML para mostrar las notificaciones.
     * Formatea cada notificación con un diseño adecuado y botones para cada acción.
     *
     * @param notifications Lista de notificaciones a mostrar
     * @return HTML formateado para visualización
     */
    private fun generateNotificationsHtml(notifications: List<NotificationItem>): String {
        // Title and message are HTML-escaped. The URL sits inside a single-quoted JS string within
        // an onclick attribute, so its backslashes and quotes are escaped before HTML encoding,
        // because the browser decodes entities before JS parses the string. For example, a'b
        // becomes a\&#39;b in the markup, which the browser decodes to a\'b, and JS reads a'b. The
        // id is a `Long`, so it is inserted as a bare number.
        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <style>
                    body { 
                        font-family: Arial, sans-serif; 
                        margin: 0; 
                        padding: 16px; 
                        background-color: #2C2C2C;
                        color: #FFFFFF;
                    }
                    .header {
                        display: flex;
                        justify-content: space-between;
                        align-items: center;
                        padding: 16px;
                        border-bottom: 1px solid #3D3D3D;
                    }
                    .clear-button {
                        background: #FF4444;
                        color: white;
                        border: none;
                        padding: 12px 24px;
                        min-height: 48px;
                        min-width: 88px;
                        border-radius: 4px;
                        cursor: pointer;
                        font-size: 16px;
                    }
                    .notification { 
                        padding: 16px; 
                        border-bottom: 1px solid #3D3D3D;
                        cursor: pointer;
                        display: flex;
                        justify-content: space-between;
                    }
                    .notification:hover { background: #3D3D3D; }
                    .notification-content { flex: 1; }
                    .title { 
                        font-weight: bold; 
                        margin-bottom: 8px;
                        color: #FFFFFF;
                    }
                    .message { color: #CCCCCC; }
                    .date { 
                        font-size: 0.8em; 
                        color: #999999; 
                    }
                    .delete-button {
                        color: #FF4444;
                        padding: 8px;
                        cursor: pointer;
                    }
                    .empty-state {
                        text-align: center;
                        padding: 40px 16px;
                        color: #999999;
                    }
                    /* Estilos para el diálogo personalizado */
                    .dialog-overlay {
                        display: none;
                        position: fixed;
                        top: 0;
                        left: 0;
                        right: 0;
                        bottom: 0;
                        background-color: rgba(0, 0, 0, 0.7);
                        z-index: 1000;
                        justify-content: center;
                        align-items: center;
                    }
                    .dialog-container {
                        background-color: #333333;
                        border-radius: 8px;
                        padding: 20px;
                        width: 80%;
                        max-width: 400px;
                        box-shadow: 0 4px 8px rgba(0, 0, 0, 0.2);
                    }
                    .dialog-title {
                        font-size: 18px;
                        font-weight: bold;
                        margin-bottom: 16px;
                        color: #FFFFFF;
                    }
                    .dialog-message {
                        margin-bottom: 20px;
                        color: #CCCCCC;
                    }
                    .dialog-buttons {
                        display: flex;
                        justify-content: flex-end;
                    }
                    .dialog-button {
                        padding: 12px 24px;
                        min-height: 48px;
                        min-width: 88px;
                        border: none;
                        border-radius: 4px;
                        margin-left: 8px;
                        cursor: pointer;
                        font-size: 16px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                    }
                    .dialog-button-cancel {
                        background-color: #555555;
                        color: #FFFFFF;
                    }
                    .dialog-button-confirm {
                        background-color: #FF4444;
                        color: #FFFFFF;
                    }
                </style>
            </head>
            <body>
                ${if (notifications.isNotEmpty()) """
                    <div class="header">
                        <h2>Notificaciones</h2>
                        <button class="clear-button" onclick="showConfirmDialog()">Borrar todo</button>
                    </div>
                    """ else ""}
                ${if (notifications.isEmpty()) """
                    <div class="empty-state">
                        No hay notificaciones
                    </div>
                    """ else notifications.joinToString("") { notification ->
            """
                        <div class="notification">
                            <div class="notification-content" onclick="openUrl('${escapeJsInAttribute(notification.url)}')">
                                <div class="title">${escapeHtml(notification.title)}</div>
                                <div class="message">${escapeHtml(notification.message)}</div>
                                <div class="date">${formatDate(notification.receivedAt)}</div>
                            </div>
                            <div class="delete-button" onclick="deleteNotification(${notification.id})">✖</div>
                        </div>
                        """
        }}
                
                <!-- Diálogo personalizado -->
                <div id="confirmDialog" class="dialog-overlay" onclick="handleOverlayClick(event)">
                    <div class="dialog-container">
                        <div class="dialog-title">Confirmar</div>
                        <div class="dialog-message">¿Estás seguro de borrar todas las notificaciones?</div>
                        <div class="dialog-buttons">
                            <button class="dialog-button dialog-button-cancel" onclick="closeDialog()">Cancelar</button>
                            <button class="dialog-button dialog-button-confirm" onclick="confirmClearAll()">Aceptar</button>
                        </div>
                    </div>
                </div>
                
                <script>
                    function openUrl(url) {
                        if (url) {
                            window.location.href = url;
                        }
                    }
                    
                    function deleteNotification(id) {
                        window.notificationsInterface.deleteNotification(id);
                    }
                    
                    function showConfirmDialog() {
                        document.getElementById('confirmDialog').style.display = 'flex';
                    }
                    
                    function closeDialog() {
                        document.getElementById('confirmDialog').style.display = 'none';
                        window.notificationsInterface.closeDialog();
                    }
                    
                    function confirmClearAll() {
                        closeDialog();
                        window.notificationsInterface.clearAllNotifications();
                    }
                    
                    function handleOverlayClick(event) {
                        // Si el clic fue directamente en el overlay (no en el contenido del diálogo)
                        if (event.target === document.getElementById('confirmDialog')) {
                            closeDialog();
                        }
                    }
                    
                    // Manejar la tecla Escape para cerrar el diálogo
                    document.addEventListener('keydown', function(event) {
                        if (event.key === 'Escape') {
                            closeDialog();
                        }
                    });
                </script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Formatea una fecha para mostrarla en la interfaz.
     * Usa el formato dd/MM/yyyy HH:mm.
     *
     * @param timestamp Tiempo en milisegundos
     * @return Cadena con la fecha formateada
     */
    private fun formatDate(timestamp: Long): String {
        // This formats in the device's default time zone. For example, 0 in UTC gives "01/01/1970
        // 00:00".
        return DateFormat.format("dd/MM/yyyy HH:mm", timestamp).toString()
    }

    /**
     * Establece el WebViewManager usado para mostrar el HTML
     */
    fun setWebViewManager(manager: WebViewManager?) {
        // This can be called at any time. Passing null makes later loads go straight to the
        // WebView.
        this.webViewManager = manager
    }

    /**
     * Interfaz para comunicación con JavaScript desde el WebView
     */
    inner class NotificationsJSInterface {
        /**
         * Without this annotation the method is not reachable from JS. The JS number passed by
         * `deleteNotification(id)` arrives here as a `Long`.
         */
        @JavascriptInterface
        fun deleteNotification(id: Long) {
            LogUtils.d("NotificationManager", "deleteNotification llamado desde JS con id: $id")
            // JavascriptInterface methods are called on a WebView background thread, not the main
            // thread, so the work is posted to the UI thread. This try only covers launching the
            // coroutine; failures inside it are caught there.
            activity.runOnUiThread {
                try {
                    deleteNotificationInternal(id)
                } catch (e: Exception) {
                    LogUtils.e("NotificationManager", "Error en deleteNotification", e)
                }
            }
        }

        @JavascriptInterface
        fun clearAllNotifications() {
            LogUtils.d("NotificationManager", "clearAllNotifications llamado desde JS")
            activity.runOnUiThread {
                try {
                    clearAllNotificationsInternal()
                } catch (e: Exception) {
                    LogUtils.e("NotificationManager", "Error en clearAllNotifications", e)
                }
            }
        }

        /**
         * This only logs. The page calls it on every dialog close, including Cancel, overlay
         * clicks, the Escape key (even when the dialog is hidden) and just before clear-all.
         */
        @JavascriptInterface
        fun closeDialog() {
            LogUtils.d("NotificationManager", "closeDialog llamado desde JS")
        }
    }
}
