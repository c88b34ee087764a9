package zuper.series.turcas.config

/**
 * Configuración central de la aplicación
 */
object AppConfig {
    
    // =====================================================
    // CONFIGURACIÓN BASE DE LA APLICACIÓN
    // =====================================================
    
    // URL base del servidor
    private const val BASE_URL = "https://backend.example/app"
    
    // =====================================================
    // URLS DE LA APLICACIÓN
    // =====================================================
    
    object Urls {
        // URL base del servidor
        const val BASE_URL = "https://backend.example/app"

        // URLs principales
        const val DASHBOARD_URL = "$BASE_URL/dashboard"
        
        // URLs de API
        const val DASHBOARD_API = "$BASE_URL/dashboard/api"
        /**
         * Resolves to the same string as DASHBOARD_SESSIONS_URL.
         */
        const val WEB_MANAGER_API_URL = "$BASE_URL/dashboard/api/sessions_api.php"
        
        // URLs específicas de API endpoints
        const val SIDEBAR_API = "$DASHBOARD_API/sidebar_api.php"
        /**
         * Inside Urls, $BASE_URL refers to Urls.BASE_URL, which shadows the private constant of
         * the same name in AppConfig. These endpoints all follow from it through DASHBOARD_API.
         */
        const val DASHBOARD_DATABASE_URL = "$DASHBOARD_API/database_api.php"
        const val DASHBOARD_SESSIONS_URL = "$DASHBOARD_API/sessions_api.php"
        const val DASHBOARD_APP_SETTINGS_URL = "$DASHBOARD_API/update_app_settings.php"
        const val DASHBOARD_APP_INFO_URL = "$DASHBOARD_API/request_app_info.php"
        const val DASHBOARD_VERSION_URL = "$DASHBOARD_API/get_version.php"
        
        // URLs de actualización de la app
        const val UPDATE_URL = "https://play.google.com/store/apps/details?id=zuper.series.turcas"
        /**
         * Expands to BASE_URL followed by /dashboard/api/get_version.php?action=get_version.
         */
        const val VERSION_CHECK_URL = "$DASHBOARD_VERSION_URL?action=get_version"
        
        // URLs de assets
        const val MENU_ASSETS = "$BASE_URL/dashboard/assets/menu"

        // Anuncios
        const val ADS_CONFIG_URL = "$BASE_URL/dashboard/api/ads/get_ads_config.php"

        // Menu API
        const val MENU_API = "$DASHBOARD_API/menu_api.php"

        // Diálogo de Valoración General
        const val RATING_DIALOG_API = "$DASHBOARD_API/rating_dialog_api.php"

        // URLs de Notificaciones Push
        const val TOKEN_REGISTER_URL = "$BASE_URL/dashboard/notification_panel/register_token.php"
    }
    
    // =====================================================
    // CONFIGURACIÓN DE NOTIFICACIONES
    // =====================================================
    
    // ID del canal de notificaciones por defecto
    const val NOTIFICATION_CHANNEL_ID = "default_channel"
    
    // =====================================================
    // CONFIGURACIÓN DE DASHBOARD
    // =====================================================
    
    object Dashboard {
        const val MAX_RETRY_ATTEMPTS = 3
        /**
         * Milliseconds, so 5000 is five seconds.
         */
        const val RETRY_DELAY = 5000L
        /**
         * Milliseconds, so 3600000 is 60 × 60 × 1000, one hour.
         */
        const val SYNC_INTERVAL = 3600000L
    }
    
    // =====================================================
    // CONFIGURACIÓN DE LA INTERFAZ DE USUARIO
    // =====================================================
    
    object UI {
        const val SIDEBAR_TITLE = "Menú"
        const val DIALOG_POSITIVE_BUTTON = "Aceptar"
        const val SIDEBAR_WIDTH = 280
    }
    
    object TextSize {
        const val SIDEBAR_HEADER = 20
        const val SIDEBAR_ITEM = 16
    }
}
