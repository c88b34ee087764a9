package zuper.series.turcas

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.webkit.WebView
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import zuper.series.turcas.model.MenuItem
import zuper.series.turcas.model.StartupMessage
import zuper.series.turcas.utils.Resource
import zuper.series.turcas.ads.AdsManager
import zuper.series.turcas.dialog.StartupMessageDialog
import zuper.series.turcas.menu.MenuManager
import zuper.series.turcas.menu.MenuService
import zuper.series.turcas.notifications.FCMTokenManager
import zuper.series.turcas.notifications.NotificationManager
import zuper.series.turcas.permissions.PermissionManager
import zuper.series.turcas.rating.RatingDialogManager
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.utils.NetworkManager
import zuper.series.turcas.utils.SecurePreferences
import zuper.series.turcas.viewmodel.MainViewModel
import zuper.series.turcas.viewmodel.ViewModelFactory
import zuper.series.turcas.webview.WebViewManager

class MainActivity : BaseActivity() {
    private lateinit var drawerLayout: DrawerLayout
    internal lateinit var viewModel: MainViewModel
    private lateinit var webView: WebView

    // Inicializar propiedades que se usarán en el ciclo de vida
    internal lateinit var networkManager: NetworkManager

    internal lateinit var fcmTokenManager: FCMTokenManager
    internal lateinit var ratingDialogManager: RatingDialogManager

    // Usar propiedades lateinit para componentes críticos
    private lateinit var adsConfigService: AdsConfigService

    private var networkCallback: NetworkManager.NetworkCallback? = null
    private var noConnectionDialog: AlertDialog? = null
    private lateinit var adsManager: AdsManager

    // Componentes con inicialización lazy
    private val securePrefs by lazy { SecurePreferences(this) }
    internal val prefs by lazy { getSharedPreferences("startup_message", Context.MODE_PRIVATE) }

    // Usar delegación "by lazy" para componentes que no se necesitan inmediatamente
    private val menuService by lazy { MenuService(this) }
    /**
     * The first access reads the lateinit drawerLayout, so setupUI must run before any use of
     * menuManager.
     */
    internal val menuManager by lazy {
        MenuManager(
            activity = this,
            coroutineScope = lifecycleScope,
            menuService = menuService,
            drawerLayout = drawerLayout,
            onMenuItemClicked = ::handleMenuAction,
            onSidebarItemClicked = SidebarItemHandler(this)
        )
    }
    /**
     * The first access reads the lateinit webView, so setupUI must have assigned it. Otherwise the
     * access throws.
     */
    private val notificationManager by lazy {
        val manager = NotificationManager(
            activity = this,
            coroutineScope = lifecycleScope,
            webView = webView,
            onUnreadStatusChanged = UnreadNotificationsListener(this)
        )
        // A lazy block runs once, on first access. webViewManager is attached here if it is
        // assigned by then; otherwise initializeDependentComponents attaches it once built.
        if (::webViewManager.isInitialized) {
            manager.setWebViewManager(webViewManager)
        }
        manager
    }
    internal val permissionManager by lazy { PermissionManager(this) }
    /**
     * The dialog is not cancelable, so only code can dismiss it; every path that shows it relies
     * on a later dismiss().
     */
    internal val loadingDialog by lazy {
        AlertDialog.Builder(this)
            .setView(layoutInflater.inflate(R.layout.loading_dialog, null, false))
            .setCancelable(false)
            .create()
    }
    internal val handler by lazy { Handler(Looper.getMainLooper()) }
    internal lateinit var webViewManager: WebViewManager

    // Variable para controlar si estamos cargando desde una referencia
    private var isLoadingReference = false

    // Variable para rastrear si se ha mostrado un mensaje en esta sesión
    private var messageShownInSession = false

    companion object {
        private const val TAG = "MainActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // Verificar si venimos de un reinicio por crash
            val fromCrash = intent.getBooleanExtra("from_crash", false)
            if (fromCrash) {
                Log.w(TAG, "Reiniciando después de un crash")

                handler.postDelayed({}, 1000)
            }

            super.onCreate(savedInstanceState)

            // Mantener la pantalla encendida
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // Resetear contadores de crash si todo va bien
            getSharedPreferences("error_report", Context.MODE_PRIVATE)
                .edit()
                .putInt("crash_count", 0)
                .apply()

            // Detección de Wear OS
            val isWearDevice = isWearOsDevice()

            // The Wear OS path returns before the basic components, ViewModel and WebView are set
            // up. That is why later code checks isInitialized before using them.
            if (isWearDevice) {
                // Configuración mínima para Wear OS
                setContentView(R.layout.activity_wear_os)
                findViewById<Button>(R.id.btnExit)?.setOnClickListener { finishAffinity() }

                // Diálogo informativo
                AlertDialog.Builder(this)
                    .setTitle("Dispositivo no compatible")
                    .setMessage("Esta aplicación está diseñada para teléfonos y tablets. La funcionalidad es limitada en Wear OS.")
                    .setPositiveButton("Entendido", null)
                    .setCancelable(false)
                    .show()

                return
            }

            // Inicializar componentes esenciales de forma ligera
            initializeBasicComponents()

            // Configurar la UI primero para una respuesta inmediata
            setContentView(R.layout.activity_main)

            // Inicializar ViewModel aquí para que esté disponible
            initializeViewModel()

            // Verificar si hay datos almacenados localmente primero
            if (!networkManager.isNetworkAvailable() && !viewModel.hasDatabaseData()) {
                val intent = Intent(this, NoConnectionActivity::class.java)
                startActivity(intent)
                finish()
                return
            }

            // Ejecutar inicializaciones pesadas en segundo plano
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Configurar UI en hilo principal
                    withContext(Dispatchers.Main) {
                        setupUI()
                        observeViewModel()
                    }

                    // Inicializar componentes secundarios y dependientes
                    try {
                        // This runs on the IO dispatcher, after setupUI has finished on Main,
                        // because the WebViewManager it builds takes the webView assigned there.
                        initializeDependentComponents()

                        // Volver al hilo principal para configurar y cargar datos
                        withContext(Dispatchers.Main) {
                            try {
                                setupMenu()
                                loadInitialData()
                            } catch (e: Exception) {
                                Log.e(TAG, "Error configurando menú y datos iniciales", e)
                                // Mostrar error al usuario y ofrecer opciones
                                showError("Error inicializando la interfaz. La aplicación puede funcionar con limitaciones.")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error inicializando componentes dependientes", e)
                        // Intentar continuar con funcionalidad limitada
                        withContext(Dispatchers.Main) {
                            try {
                                setupMenu()
                                loadInitialData()
                            } catch (innerE: Exception) {
                                Log.e(TAG, "Error en funcionalidad limitada", innerE)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error en inicialización secundaria", e)
                    withContext(Dispatchers.Main) {
                        showError("Error iniciando la aplicación. Intente reiniciar.")
                    }
                }
            }

        } catch (e: Exception) {
            // Capturar cualquier error crítico durante la inicialización básica
            Log.e(TAG, "Error crítico en onCreate", e)

            // Mostrar un mensaje de error antes de cerrar
            showCriticalErrorDialog()
        }
    }

    // Detecta dispositivos Wear OS
    private fun isWearOsDevice(): Boolean {
        // Verificación usando PackageManager
        val hasWearFeature = packageManager.hasSystemFeature("android.hardware.type.watch")

        // Método alternativo usando reflexión
        val hasWearClass = try {
            Class.forName("android.support.wearable.activity.WearableActivity")
            true
        } catch (e: ClassNotFoundException) {
            false
        }

        // Verificación adicional por tamaño de pantalla (mayoría de dispositivos Wear son <= 400x400)
        val metrics = resources.displayMetrics
        // Both sides must be at most 400 px, so a 400x400 screen counts as Wear and a 400x480
        // screen does not.
        val isSmallScreen = metrics.widthPixels <= 400 && metrics.heightPixels <= 400

        // Any single signal is enough to take the Wear OS path.
        return hasWearFeature || hasWearClass || isSmallScreen
    }

    private fun initializeBasicComponents() {
        try {
            networkManager = NetworkManager.getInstance(applicationContext)
            adsConfigService = AdsConfigService(this)
            fcmTokenManager = FCMTokenManager(this)

            // Inicializar RatingDialogManager: uno propio, ya que el compartido guarda el contexto
            // de quien lo pidió primero (la sincronización del splash) y no podría mostrar el diálogo
            ratingDialogManager = RatingDialogManager(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando componentes básicos", e)
        }
    }

    private fun initializeViewModel() {
        val factory = ViewModelFactory(this)
        viewModel = ViewModelProvider(this, factory).get(MainViewModel::class.java)
    }

    internal fun setupUI() {
        try {
            // Configurar WebView
            webView = findViewById(R.id.webView)
            with(webView.settings) {
                javaScriptEnabled = true
                // Usar LOAD_DEFAULT para equilibrar caché y frescura
                cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                loadsImagesAutomatically = true
            }

            // Configurar Drawer
            drawerLayout = findViewById(R.id.drawerLayout)
            // With a transparent scrim, content behind the open drawer is not dimmed.
            drawerLayout.setScrimColor(android.graphics.Color.TRANSPARENT)

            // Inicializar RecyclerView
            findViewById<RecyclerView>(R.id.menuIconsRecycler)?.apply {
                layoutManager = LinearLayoutManager(this@MainActivity, LinearLayoutManager.HORIZONTAL, false)
            }
            findViewById<RecyclerView>(R.id.sidebarRecyclerView)?.apply {
                layoutManager = LinearLayoutManager(this@MainActivity)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error configurando UI", e)
            // No propagar la excepción para que la app pueda continuar
        }
    }

    internal fun observeViewModel() {
        // Flag para controlar si es la primera vez que observamos el estado de carga
        var isFirstLoadingObservation = true
        
        viewModel.isLoading.observe(this) { isLoading ->
            if (isLoading) {
                loadingDialog.show()
            } else {
                // Solo ocultar el diálogo si ya se había mostrado previamente o si no es la primera observación
                if (!isFirstLoadingObservation || loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
                // Mostrar mensaje de inicio si está disponible
                viewModel.startupMessage.value?.let { message ->
                    if (!loadingDialog.isShowing && !messageShownInSession) {
                        if (viewModel.shouldShowStartupMessage(prefs, message)) {
                            Log.d(TAG, "Activando diálogo del mensaje de inicio tras ocultar loading")
                            showStartupMessage(message)
                            messageShownInSession = true
                        }
                    }
                }
            }
            // Marcar que ya no es la primera observación
            isFirstLoadingObservation = false
        }

        viewModel.mainSession.observe(this) { resourceSession ->
            when (resourceSession) {
                // A session kept by the view model (e.g. after rotation) arrives before
                // webViewManager is built; loadInitialData loads it again once it is.
                is Resource.Success -> if (::webViewManager.isInitialized) webViewManager.loadContent(resourceSession.data)
                is Resource.Error -> showError(resourceSession.message)
                is Resource.Loading -> { /* Ya manejado por isLoading */ }
            }
        }

        viewModel.startupMessage.observe(this) { message ->
            message?.let { msg ->
                Log.d(TAG, "Mensaje de inicio recibido: ${msg.title}")
                // Solo mostrar cuando loadingDialog ya no está visible
                if (!loadingDialog.isShowing && !messageShownInSession && viewModel.shouldShowStartupMessage(prefs, msg)) {
                    Log.d(TAG, "Mostrando mensaje de inicio: ${msg.title}")
                    showStartupMessage(msg)
                    messageShownInSession = true
                } else {
                    Log.d(TAG, "Mensaje de inicio no se mostrará ahora: loadingDialog=${loadingDialog.isShowing}, messageShownInSession=$messageShownInSession")
                }
            }
        }

        // Observar cambios en la configuración de anuncios para reinicializar cuando cambie
        viewModel.adsConfig.observe(this) { adsConfig ->
            Log.d(TAG, "Observador de adsConfig activado. Configuración recibida: $adsConfig")
            
            // Ads are reinitialized only when the config is non-empty, there is a connection, and
            // adsManager has been built.
            if (adsConfig.isNotEmpty() && networkManager.isNetworkAvailable()) {
                Log.d(TAG, "Nueva configuración de anuncios recibida, reinicializando anuncios...")
                
                if (::adsManager.isInitialized) {
                    try {
                        adsManager.forceReinitialize()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error reinicializando anuncios", e)
                    }
                } else {
                    Log.w(TAG, "adsManager no está inicializado, no se pueden reinicializar los anuncios")
                }
            } else {
                Log.d(TAG, "Configuración de anuncios vacía o no hay conexión a internet, no se reinicializan los anuncios")
            }
        }

        viewModel.networkAvailable.observe(this) { isNetworkAvailable ->
            if (isNetworkAvailable) {
                noConnectionDialog?.dismiss()

                // The token is registered only when it is non-null. A null token is dropped
                // without a retry.
                fcmTokenManager.getToken(lifecycleScope, FcmTokenListener(this))

                // Runs each time the network becomes available and ads are not yet enabled. The value
                // held at registration arrives before adsManager is built; on that start the ads
                // begin when the adsConfig observer gets the loaded config, or at the first page.
                if (::adsManager.isInitialized) {
                    if (!adsManager.isEnabled()) {
                        adsManager.initialize()
                    }
                } else {
                    Log.w(TAG, "adsManager no está inicializado, no se pueden inicializar los anuncios")
                }
            }
        }

        viewModel.error.observe(this) { error ->
            error?.let {
                showError(it)
                // The error is cleared after it is shown, so a re-delivered value (LiveData
                // replays the latest value to new observers) does not show the dialog again.
                viewModel.clearError()
            }
        }
    }

    private fun initializeDependentComponents() {
        try {
            if (::ratingDialogManager.isInitialized) {
                ratingDialogManager.initialize()
            }
            
            try {
                // Crear el WebViewManager; su inicialización se hace en el hilo principal
                webViewManager = WebViewManager(
                    context = this,
                    webView = webView,
                    coroutineScope = lifecycleScope,
                    notificationManager = notificationManager,
                    onPageStarted = PageStartedLogger,
                    onPageFinished = { url ->
                        Log.d(TAG, "Página terminada de cargar: $url")
                        // Solo incrementar el contador si no es una página en blanco o carga inicial
                        // Ignoramos about:blank para evitar que se cuenten esas recargas como navegación de usuario
                        if (!isLoadingReference || url != "about:blank") {
                            // Taken with the check above, a page counts only when its URL is
                            // non-empty and not "about:blank", whether or not isLoadingReference
                            // is set. The flag changes no count; it is cleared after the next page
                            // that counts.
                            if (!url.isNullOrEmpty() && (url != "about:blank" || isLoadingReference)) {
                                viewModel.incrementPageViewCount()
                                if (::adsManager.isInitialized) {
                                    adsManager.incrementPageViewCount()
                                }
                                
                                // Resetear la bandera después de procesar la carga basada en referencia
                                isLoadingReference = false
                            }
                        }
                    },
                    onExternalUrlRequested = { url -> 
                        Log.d(TAG, "URL externa solicitada: $url")
                        openExternalUrl(url) 
                    },
                    onReferenceRequested = { reference ->
                        Log.d(TAG, "Referencia solicitada: $reference")
                        // Establecer la bandera antes de cargar la referencia
                        isLoadingReference = true
                        viewModel.loadContentByReference(reference)
                    }
                )
                notificationManager.setWebViewManager(webViewManager)
                
                // WebViewManager is constructed off the main thread, but initialize() is posted to
                // the UI thread because it works on the WebView.
                runOnUiThread {
                    try {
                        webViewManager.initialize()
                        Log.d(TAG, "WebViewManager inicializado correctamente")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error inicializando WebViewManager en runOnUiThread", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error inicializando WebViewManager", e)
                // Esto es crítico, pero intentamos continuar con componentes limitados
            }

            try {
                // Crear el gestor de anuncios
                adsManager = AdsManager(
                    activity = this,
                    adsConfigService = adsConfigService,
                    networkManager = networkManager,
                    coroutineScope = lifecycleScope
                )

                // Aquí no llamamos initialize directamente;
                // la inicialización se maneja desde los observadores del ViewModel
            } catch (e: Exception) {
                Log.e(TAG, "Error inicializando AdsManager", e)
                // Los anuncios son secundarios, podemos continuar sin ellos
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error general inicializando componentes dependientes", e)
            // No propagar la excepción
        }
    }

    internal fun setupMenu() {
        menuManager.setupMenu(
            menuRecycler = findViewById(R.id.menuIconsRecycler),
            logoImageView = findViewById(R.id.menuLogo),
            sidebarRecycler = findViewById(R.id.sidebarRecyclerView)
        )
        notificationManager.checkUnreadNotifications()
    }

    internal fun handleMenuAction(menuItem: MenuItem) {
        when (menuItem.actionType) {
            // Other action types fall to else and are ignored.
            MenuItem.ActionType.URL -> webViewManager.loadUrl(menuItem.actionValue)
            MenuItem.ActionType.REFERENCE -> {
                // Establecer la bandera antes de cargar la referencia
                isLoadingReference = true
                viewModel.loadContentByReference(menuItem.actionValue)
            }
            MenuItem.ActionType.FUNCTION -> handleMenuFunction(menuItem.actionValue)
            MenuItem.ActionType.EXTERNAL -> openExternalUrl(menuItem.actionValue)
            else -> Unit
        }
    }

    private fun handleMenuFunction(function: String) {
        // Unknown function names are ignored.
        when (function) {
            "home" -> viewModel.loadLocalContent()
            "refresh" -> webViewManager.reload()
            "notifications" -> notificationManager.loadNotifications()
            "sidebar" -> menuManager.showSidebar()
        }
    }

    private fun openExternalUrl(url: String) {
        try {
            // Verificar si la URL está vacía o en blanco
            if (url.isBlank()) {
                Log.e(TAG, "URL vacía o inválida: '$url'")
                showError("La URL proporcionada no es válida")
                return
            }

            // Asegurarse de que la URL tiene el esquema correcto
            val formattedUrl = when {
                // Preservar URLs de Google Play Store
                url.startsWith("market://") -> url
                url.startsWith("tel:") -> url
                url.startsWith("mailto:") -> url
                url.startsWith("geo:") -> url
                url.startsWith("intent:") -> url
                url.startsWith("sms:") -> url
                // HTTP/HTTPS se mantienen tal cual
                url.startsWith("http://") -> url
                url.startsWith("https://") -> url
                // Por defecto, asumir HTTPS
                else -> "https://$url"
            }

            Log.d(TAG, "Abriendo URL externa: $formattedUrl")

            try {
                // An intent: link carries its own intent; it may only open browsable activities.
                val intent = if (formattedUrl.startsWith("intent:")) {
                    Intent.parseUri(formattedUrl, Intent.URI_INTENT_SCHEME).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                        component = null
                        selector = null
                    }
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(formattedUrl))
                }
                // A null result means no installed app handles the URI, so the user sees an error
                // instead of a failed start.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    Log.e(TAG, "No se encontró aplicación para abrir la URL: $formattedUrl")
                    showError("No se encontró una aplicación para abrir esta URL")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error iniciando actividad para URL: $formattedUrl", e)

                // Última opción: intentar realizar una búsqueda en Google.
                try {
                    // The search uses the original, unformatted url, encoded as a query parameter.
                    val searchUrl = "https://www.google.com/search?q=${Uri.encode(url)}"
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl)))
                } catch (e2: Exception) {
                    Log.e(TAG, "Error abriendo URL en navegador", e2)
                    // The message shows the first exception, from opening the URL, not the one
                    // from the search.
                    showError("Error al abrir el enlace: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error general abriendo URL externa: $url", e)
            showError("Error al abrir el enlace. Por favor, inténtelo de nuevo.")
        }
    }

    internal fun showContentDialog(title: String, content: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton("Aceptar", null)
            .show()
    }

    internal fun showError(message: String) {
        try {
            // Manejo especial para "No se encontró contenido local"
            if (message == "No se encontró contenido local") {
                AlertDialog.Builder(this)
                    .setTitle("Sin contenido")
                    .setMessage("No se encontró contenido local. Esto puede ocurrir si es la primera vez que usa la aplicación o si los datos se han borrado.")
                    .setPositiveButton("Sincronizar") { _, _ ->
                        // Intentar sincronizar si hay conexión
                        if (!loadingDialog.isShowing) {
                            loadingDialog.show()
                        }
                        lifecycleScope.launch {
                            try {
                                syncAfterError()
                            } catch (e: Exception) {
                                Log.e(TAG, "Error en sincronización", e)
                                showError("Error en sincronización: ${e.message}")
                            }
                        }
                    }
                    .setNegativeButton("Reintentar") { _, _ ->
                        lifecycleScope.launch {
                            try {
                                viewModel.loadLocalContent(true)
                            } catch (e: Exception) {
                                Log.e(TAG, "Error reintentando cargar contenido", e)
                                showError("Error reintentando cargar contenido: ${e.message}")
                            }
                        }
                    }
                    .setNeutralButton("Cerrar", null)
                    .setCancelable(false)
                    .show()
                return
            }

            // Comprobar tipos específicos de error para ofrecer opciones adicionales
            if (message.contains("Error iniciando la aplicación")) {
                AlertDialog.Builder(this)
                    .setTitle("Error de inicialización")
                    .setMessage("$message\n\nPuede intentar reiniciar la aplicación o continuar con funcionalidad limitada.")
                    .setPositiveButton("Reintentar") { _, _ ->
                        lifecycleScope.launch {
                            try {
                                viewModel.loadLocalContent(true)
                            } catch (e: Exception) {
                                Log.e(TAG, "Error reintentando inicializar", e)
                            }
                        }
                    }
                    .setNegativeButton("Continuar", null)
                    .setCancelable(false)
                    .show()
                return
            }

            // Para otros tipos de errores
            AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Reintentar") { _, _ ->
                    lifecycleScope.launch {
                        try {
                            viewModel.loadLocalContent(true)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error reintentando cargar contenido", e)
                        }
                    }
                }
                .setNegativeButton("Cerrar", null)
                .setCancelable(true)
                .show()
        } catch (e: Exception) {
            Log.e(TAG, "Error mostrando diálogo de error", e)
            // Como fallback, mostrar un Toast para notificar al usuario
            try {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.e(TAG, "Error crítico mostrando error", e)
            }
        }
    }
    
    /**
     * Muestra un diálogo para errores críticos y ofrece opción de reiniciar.
     */
    private fun showCriticalErrorDialog() {
        try {
            AlertDialog.Builder(this)
                .setTitle("Error crítico")
                .setMessage("La aplicación ha encontrado un error crítico. Puede intentar continuar con funcionalidad limitada o reiniciar la aplicación.")
                .setPositiveButton("Continuar") { _, _ ->
                    lifecycleScope.launch {
                        // The try also covers a viewModel that was never assigned, when onCreate
                        // failed before initializeViewModel.
                        try {
                            viewModel.loadLocalContent(true)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error al intentar continuar después de crash", e)
                        }
                    }
                }
                .setNegativeButton("Reiniciar") { _, _ ->
                    // Reiniciar la actividad completamente
                    try {
                        val intent = packageManager.getLaunchIntentForPackage(packageName)
                        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // onCreate reads this extra to log that the app is restarting after a
                        // crash.
                        intent?.putExtra("from_crash", true)
                        startActivity(intent)
                        finish()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error reiniciando la aplicación", e)
                        finishAffinity()
                    }
                }
                .setNeutralButton("Cerrar") { _, _ ->
                    finishAffinity()
                }
                .setCancelable(false)
                .show()
        } catch (e: Exception) {
            // Si incluso mostrar el diálogo falla, informar y salir
            try {
                Log.e(TAG, "Error mostrando diálogo de error crítico", e)
                // Último recurso: mostrar un Toast
                Toast.makeText(this, "Error crítico. La aplicación se cerrará.", Toast.LENGTH_LONG).show()
                // This gives the Toast time to appear before every activity in the task closes.
                Handler(Looper.getMainLooper()).postDelayed({
                    finishAffinity()
                }, 2000)
            } catch (e2: Exception) {
                // Realmente no podemos hacer más que cerrar
                finishAffinity()
            }
        }
    }

    private fun showStartupMessage(message: StartupMessage) {
        try {
            Log.d(TAG, "Preparando para mostrar mensaje de inicio: ${message.title}")
            // Asegurarse de que el diálogo se muestra en el hilo principal
            runOnUiThread {
                try {
                    // Verificar una vez más que no se ha mostrado en esta sesión
                    if (messageShownInSession) {
                        Log.d(TAG, "Evitando mostrar mensaje duplicado en la misma sesión")
                        return@runOnUiThread
                    }
                    
                    StartupMessageDialog(
                        context = this,
                        message = message,
                        onDismiss = StartupMessageDismissListener(this, message)
                    ).show()
                    
                    // Marcar que se ha mostrado el mensaje en esta sesión
                    messageShownInSession = true
                    Log.d(TAG, "Diálogo de mensaje de inicio mostrado correctamente")
                } catch (e: Exception) {
                    Log.e(TAG, "Error mostrando diálogo de mensaje de inicio", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error preparando mensaje de inicio", e)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the drawer, then steps back through web history, and only then
            // falls through to the default handling.
            if (::drawerLayout.isInitialized && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
                return true
            }

            if (::webViewManager.isInitialized && webViewManager.canGoBack()) {
                webViewManager.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Pausar recursos cuando la actividad pasa a segundo plano
        try {
            if (::webViewManager.isInitialized) {
                webViewManager.pause()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error en onPause", e)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reanudar recursos cuando la actividad vuelve a primer plano
        try {
            if (::webViewManager.isInitialized) {
                webViewManager.resume()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error en onResume", e)
        }
    }

    override fun onDestroy() {
        try {
            // Limpiar WebView
            if (::webView.isInitialized) {
                webView.stopLoading()
                webView.clearHistory()
                webView.clearCache(true)
                webView.clearFormData()
                webView.destroy()
            }
            
            // Limpiar managers
            if (::webViewManager.isInitialized) {
                webViewManager.cleanup()
            }
            if (::adsManager.isInitialized) {
                adsManager.cleanup()
            }
            
            // Limpiar recursos de red
            networkCallback?.let {
                networkManager.unregisterCallback(it)
                networkCallback = null
            }
            noConnectionDialog?.dismiss()
            noConnectionDialog = null
            networkManager.cleanup()
            
            // Limpiar recursos de la aplicación
            (application as? MyApplication)?.cleanup()
            
            Log.d(TAG, "Recursos limpiados correctamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error en onDestroy", e)
        } finally {
            // super.onDestroy() runs in finally, so it is called even if cleanup throws.
            super.onDestroy()
        }
    }

    internal fun loadInitialData() {
        // Configuración inicial del menú
        try {
            // Si webViewManager no está inicializado, configurar la UI
            if (!::webViewManager.isInitialized) {
                setupUI()
            }
            setupMenu()
        } catch (e: Exception) {
            Log.e(TAG, "Error configurando menú inicial", e)
            // Continuar, no es crítico
        }
        
        // Operaciones pesadas en segundo plano
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                // Limpiar cualquier mensaje que pueda estar marcado como mostrado previamente
                prefs.edit().remove("last_shown_message_id").apply()
                
                // 1. Cargar contenido local primero (operación rápida)
                // No mostrar mensaje de inicio en esta carga inicial
                try {
                    // false means this local load does not trigger the startup message; the
                    // delayed check below handles that.
                    viewModel.loadLocalContent(false)
                } catch (e: Exception) {
                    Log.e(TAG, "Error cargando contenido local inicial", e)
                    // Continuamos para intentar otras operaciones
                }
                
                // 2. Sincronización en segundo plano (operación de red)
                if (networkManager.isNetworkAvailable()) {
                    try {
                        // Usar timeout para evitar bloqueos prolongados
                        withTimeout(5000) { // 5 segundos máximo
                            if (loadUpdateInfo().hasUpdate) {
                                // Recargar lo que la sincronización guardó
                                viewModel.loadLocalContent(false)
                                refreshMenusSafely()
                            }
                        }
                    } catch (e: Exception) {
                        // No mostrar error - fallo en sincronización no debe bloquear la app
                        Log.e(TAG, "Error o timeout verificando actualizaciones", e)
                    }

                    // 3. Volver al hilo principal
                    withContext(Dispatchers.Main) {
                        // Ocultar el diálogo de carga si sigue visible
                        if (loadingDialog.isShowing) {
                            loadingDialog.dismiss()
                        }
                    }
                    
                    // 4. Programar en el hilo principal la verificación del mensaje de inicio
                    try {
                        withContext(Dispatchers.Main) {
                            // Programar verificación con un pequeño retraso
                            handler.postDelayed({
                                if (!isFinishing && !isDestroyed) {
                                    try {
                                        viewModel.checkStartupMessage()
                                    } catch (e: Exception) {
                                        Log.e(TAG, "Error verificando mensaje de inicio", e)
                                    }
                                }
                            }, 5000)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error programando verificación de mensaje", e)
                        // No crítico, continuar
                    }
                } else {
                    Log.d(TAG, "Sin conexión, usando datos locales...")
                    // No mostrar mensaje de conexión, solo proceder con los locales
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error general cargando datos iniciales", e)
                // La carga de datos no debe bloquear la experiencia de usuario
                
                try {
                    // The fallback load runs on Main and, with false, again skips the startup
                    // message.
                    withContext(Dispatchers.Main) {
                        viewModel.loadLocalContent(false)
                    }
                } catch (innerEx: Exception) {
                    Log.e(TAG, "Error crítico cargando contenido local", innerEx)
                }
            }
        }
    }

}
