package zuper.series.turcas.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

import zuper.series.turcas.dashboard.DashboardSync
import zuper.series.turcas.dashboard.UpdateInfo
import zuper.series.turcas.database.AppRepository
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.model.Session
import zuper.series.turcas.model.StartupMessage
import zuper.series.turcas.notifications.FCMTokenManager
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.utils.NetworkManager
import zuper.series.turcas.utils.Resource

class MainViewModel(
    private val repository: AppRepository,
    private val dashboardSync: DashboardSync,
    private val databaseHelper: DatabaseHelper,
    private val networkManager: NetworkManager,
    private val adsConfigService: AdsConfigService,
    private val fcmTokenManager: FCMTokenManager
) : ViewModel() {

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _mainSession = MutableLiveData<Resource<Session>>()
    val mainSession: LiveData<Resource<Session>> = _mainSession
    
    private val _startupMessage = MutableLiveData<StartupMessage?>()
    val startupMessage: LiveData<StartupMessage?> = _startupMessage

    // Estado de red observable
    private val _networkAvailable = MutableLiveData<Boolean>()
    val networkAvailable: LiveData<Boolean> = _networkAvailable
    // Registrado mientras viva el ViewModel; onCleared lo retira
    private var networkCallback: NetworkManager.NetworkCallback? = null
    
    // Contador de visualizaciones de páginas para decidir cuándo mostrar anuncios
    private val _pageViewCount = MutableLiveData<Int>(0)
    val pageViewCount: LiveData<Int> = _pageViewCount
    
    private val _adsConfig = MutableLiveData<Map<String, Any>>()
    val adsConfig: LiveData<Map<String, Any>> = _adsConfig

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    private val _updateAvailable = MutableLiveData<UpdateInfo?>()
    val updateAvailable: LiveData<UpdateInfo?> = _updateAvailable

    // Carga diferida del mensaje de inicio guardado, se lanza una sola vez
    private val startupMessageLoader: Job by lazy {
        viewModelScope.launch {
            try {
                val latestMessage = databaseHelper.getLatestStartupMessage()
                if (latestMessage != null) {
                    _startupMessage.value = latestMessage
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando mensaje de inicio", e)
            }
        }
    }

    // Carga diferida de la configuración de anuncios, se lanza una sola vez
    private val adsConfigLoader: Job by lazy {
        viewModelScope.launch {
            loadAdsConfig()
        }
    }

    init {
        // Inicializar estados
        _isLoading.value = false
        // The current state is seeded before the callback is registered, so observers get a value
        // immediately instead of waiting for the first change.
        _networkAvailable.value = networkManager.isNetworkAvailable()
        
        // Configurar monitoreo de red
        setupNetworkMonitoring()
    }
    
    private fun setupNetworkMonitoring() {
        val callback = object : NetworkManager.NetworkCallback() {
            override fun onNetworkAvailable() {
                // postValue can be called from any thread, whichever thread the callback happens
                // to run on.
                _networkAvailable.postValue(true)
            }
            
            override fun onNetworkLost() {
                _networkAvailable.postValue(false)
            }
        }
        
        networkManager.registerCallback(callback)
        networkCallback = callback
    }
    
    /**
     * Incrementa el contador de visualizaciones de páginas
     */
    fun incrementPageViewCount() {
        // A missing value counts as zero. setValue requires the main thread, so this function must
        // be called there.
        val currentCount = _pageViewCount.value ?: 0
        _pageViewCount.value = currentCount + 1
    }
    
    /**
     * Reinicia el contador de visualizaciones
     */
    fun resetPageViewCount() {
        _pageViewCount.value = 0
    }

    /**
     * Verificar actualizaciones
     * 
     * @param showLoading Indica si se debe mostrar el indicador de carga
     * @return Información de actualización o null si no se recibió o hubo un error
     */
    suspend fun checkForUpdates(showLoading: Boolean = true): UpdateInfo? {
        if (showLoading) {
            // setValue only works on the main thread, so this suspend function must be called from
            // the main dispatcher. viewModelScope satisfies this.
            _isLoading.value = true
        }
        
        var updateInfo: UpdateInfo? = null
        try {
            // withTimeout throws a TimeoutCancellationException after 30 s. It is caught by the
            // outer catch, so a slow server makes this return null rather than throw. The ads
            // reload and the full sync below both count against the same 30 s budget.
            updateInfo = withTimeout(30000) { // Timeout de 30 segundos
                Log.d(TAG, "Verificando actualizaciones...")
                val info = dashboardSync.checkForUpdates()
                
                // Cargar configuración de anuncios inmediatamente después de verificar actualizaciones
                // independientemente de si hay actualización o no
                try {
                    Log.d(TAG, "Cargando configuración de anuncios después de verificar actualizaciones...")
                    // loadAdsConfig only launches a coroutine and returns. The read and post below
                    // therefore do not wait for it, and both write to _adsConfig.
                    loadAdsConfig()
                    
                    // Forzar actualización del LiveData adsConfig con los datos más recientes
                    try {
                        val latestConfig = repository.getAdsConfig()
                        Log.d(TAG, "Forzando actualización de LiveData adsConfig con: $latestConfig")
                        _adsConfig.postValue(latestConfig)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error forzando actualización de adsConfig", e)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error cargando configuración de anuncios después de verificar actualizaciones", e)
                }
                
                if (info != null) {
                    Log.d(TAG, "Información de actualización recibida: ${info.newVersion}, hasUpdate: ${info.hasUpdate}")
                    
                    // Solo sincronizar datos si hay una actualización
                    if (info.hasUpdate) {
                        Log.d(TAG, "Se detectó una nueva versión. Iniciando sincronización completa de datos...")
                        
                        // One try covers every sync step. If the menu fetch fails, the sidebar,
                        // startup message and ads steps are all skipped, but the returned info is
                        // kept.
                        try {
                            // Sincronizar menús
                            val menuItems = dashboardSync.getMenuItems()
                            if (menuItems.isNotEmpty()) {
                                Log.d(TAG, "Menús sincronizados: ${menuItems.size} items")
                            }
                            
                            // Sincronizar sidebar
                            val sidebarItems = dashboardSync.getSidebarItems()
                            if (sidebarItems.isNotEmpty()) {
                                Log.d(TAG, "Sidebar sincronizado: ${sidebarItems.size} items")
                            }
                            
                            // Sincronizar mensaje de inicio
                            val startupMessage = dashboardSync.getStartupMessage()
                            if (startupMessage != null) {
                                Log.d(TAG, "Mensaje de inicio sincronizado: ${startupMessage.title}")
                                // Guardar el mensaje en la base de datos
                                databaseHelper.saveStartupMessage(startupMessage)
                                // Actualizar el LiveData
                                _startupMessage.postValue(startupMessage)
                            }
                            
                            // Actualizar configuración de anuncios
                            Log.d(TAG, "Actualizando configuración de anuncios desde el servidor debido al cambio de versión...")
                            val adsUpdated = adsConfigService.updateFromServer()
                            // The ads config is reloaded only when the service reports a change. A
                            // false result leaves the values loaded earlier in this call.
                            if (adsUpdated) {
                                Log.d(TAG, "Configuración de anuncios actualizada correctamente")
                                // Recargar la configuración en el ViewModel
                                loadAdsConfig()
                                
                                // Forzar actualización del LiveData adsConfig con los datos más recientes
                                try {
                                    val latestConfig = repository.getAdsConfig()
                                    Log.d(TAG, "Forzando actualización de LiveData adsConfig con: $latestConfig")
                                    _adsConfig.postValue(latestConfig)
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error forzando actualización de adsConfig", e)
                                }
                            }
                            
                            Log.d(TAG, "Sincronización completa finalizada")
                        } catch (e: Exception) {
                            Log.e(TAG, "Error durante la sincronización de datos", e)
                        }
                    } else {
                        Log.d(TAG, "No hay cambio de versión, omitiendo sincronización completa")
                    }
                } else {
                    Log.d(TAG, "No se recibió información de actualización")
                }
                info
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando actualizaciones", e)
            // No propagar la excepción aquí
        } finally {
            if (showLoading) {
                _isLoading.value = false
            }
        }
        
        return updateInfo
    }

    /**
     * Carga el contenido local (por defecto).
     */
    fun loadLocalContent(showLoading: Boolean = true) {
        viewModelScope.launch {
            if (showLoading) {
                _isLoading.value = true
            }
            try {
                var content = databaseHelper.getMainSession()
                
                // Si no hay contenido local y hay red, intentar sincronizar
                if (content == null && networkManager.isNetworkAvailable()) {
                    Log.d(TAG, "No hay contenido local, intentando sincronizar con el servidor...")
                    
                    try {
                        // When showLoading is true, this call also sets isLoading to false in its
                        // own finally. That happens before this function's finally runs.
                        checkForUpdates(showLoading)
                        // Si la sincronización tuvo éxito, el contenido ya está en la BD
                        content = databaseHelper.getMainSession()
                    } catch (e: Exception) {
                        Log.e(TAG, "Error sincronizando con el servidor", e)
                    }
                }
                
                if (content != null) {
                    // Asegurarse de pasar una referencia vacía si es nula
                    val dbContent = Session(
                        content.type,
                        content.content,
                        content.reference ?: ""
                    )
                    _mainSession.value = Resource.Success(dbContent)
                } else {
                    _mainSession.value = Resource.Error("No se encontró contenido local")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando contenido local", e)
                _mainSession.value = Resource.Error("Error cargando contenido: ${e.message}")
            } finally {
                if (showLoading) {
                    _isLoading.value = false
                }
            }
        }
    }

    /**
     * Carga contenido específico por referencia
     */
    fun loadContentByReference(reference: String) {
        viewModelScope.launch {
            // The loading flag is always shown here, unlike in loadLocalContent.
            _isLoading.value = true
            try {
                // Consultar la base de datos directamente
                val content = databaseHelper.getSessionByReference(reference)
                if (content != null) {
                    // Asegurarse de pasar una referencia vacía si es nula
                    val dbContent = Session(
                        content.type,
                        content.content,
                        content.reference ?: ""
                    )
                    _mainSession.value = Resource.Success(dbContent)
                } else {
                    // The requested reference is included in the error so the failing lookup can
                    // be identified.
                    _mainSession.value = Resource.Error("No se encontró contenido para la referencia: $reference")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando contenido por referencia", e)
                _mainSession.value = Resource.Error("Error cargando contenido: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Verifica si hay un mensaje de inicio más reciente en la base de datos.
     * Actualiza el LiveData `startupMessage` si encuentra uno.
     */
    fun checkStartupMessage() {
        // Asegura que la carga diferida del mensaje de inicio se haya lanzado
        startupMessageLoader
        // On the first call, both this coroutine and startupMessageLoader read the latest message,
        // so that first call queries the database twice.
        viewModelScope.launch {
            try {
                Log.d(TAG, "Verificando mensajes de inicio más recientes...")
                // Obtener el mensaje de inicio más reciente de la base de datos
                val latestMessage = databaseHelper.getLatestStartupMessage()
                
                if (latestMessage != null) {
                    Log.d(TAG, "Mensaje de inicio reciente encontrado: ${latestMessage.title}")
                    // Actualizar el LiveData
                    _startupMessage.postValue(latestMessage)
                } else {
                    Log.d(TAG, "No se encontraron mensajes de inicio recientes")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error verificando mensaje de inicio reciente", e)
            }
        }
    }

    /**
     * Determina si se debe mostrar un mensaje de inicio.
     * Siempre devuelve true.
     */
    fun shouldShowStartupMessage(prefs: SharedPreferences, message: StartupMessage): Boolean {
        Log.d(TAG, "Forzando mostrar mensaje de inicio: ${message.title}")
        return true
    }

    /**
     * Verificar si la base de datos tiene datos.
     */
    fun hasDatabaseData(): Boolean {
        // This function does not suspend, so the database lookup runs on the caller's thread.
        return databaseHelper.getMainSession() != null
    }

    /**
     * Mostrar error
     */
    fun showError(message: String) {
        _error.value = message
    }

    /**
     * Limpiar error
     */
    fun clearError() {
        _error.value = null
    }

    /**
     * Carga la configuración inicial de anuncios
     */
    fun loadAdsConfig() {
        // Asegura que la carga diferida de anuncios se haya lanzado
        adsConfigLoader
        viewModelScope.launch {
            try {
                Log.d(TAG, "Cargando configuración de anuncios inmediatamente...")
                val config = repository.getAdsConfig()
                Log.d(TAG, "Configuración de anuncios cargada: $config")
                _adsConfig.value = config
                
                Log.d(TAG, "LiveData adsConfig actualizado con la nueva configuración")
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando configuración de anuncios", e)
            }
        }
    }

    /**
     * Envía el token FCM al servidor
     */
    fun sendTokenToServer(token: String, context: Context) {
        // Dispatchers.IO keeps the database-backed checks and the HTTP post off the main thread.
        // Only postValue-safe work happens here.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (!networkManager.isNetworkAvailable()) {
                    return@launch
                }
                
                // This skips sending when fcmTokenManager reports that the token was already
                // delivered.
                if (!fcmTokenManager.needsToSendToken()) {
                    return@launch
                }
                
                Log.d(TAG, "Enviando token FCM al servidor")
                
                val requestData = JSONObject().apply {
                    put("token", token)
                    put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                    put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                    // getPackageInfo can throw NameNotFoundException, which the outer catch
                    // handles. In org.json, put with a null versionName removes the key rather
                    // than storing null.
                    put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
                }
                
                val response = networkManager.postJson(
                    "https://backend.example/sylelin/dashboard/notification_panel/register_token.php",
                    requestData
                )
                
                when (response) {
                    is NetworkManager.NetworkResponse.Success -> {
                        Log.d(TAG, "Token FCM enviado correctamente")
                        // The token is marked as sent only on Success. After an Error response or
                        // an exception, the next call tries again.
                        fcmTokenManager.markTokenAsSent()
                    }
                    is NetworkManager.NetworkResponse.Error -> {
                        Log.e(TAG, "Error enviando token FCM: ${response.message}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error enviando token FCM", e)
            }
        }
    }

    override fun onCleared() {
        networkCallback?.let { networkManager.unregisterCallback(it) }
        super.onCleared()
    }

    /**
     * Carga los datos iniciales de la aplicación
     */
    fun loadInitialData() {
        viewModelScope.launch {
            try {
                // 1. Verificar actualizaciones en el servidor
                if (networkManager.isNetworkAvailable()) {
                    // checkForUpdates suspends, so the server check finishes or times out before
                    // the next steps start. Steps 2 to 4 only launch coroutines and return, so
                    // they have no guaranteed order between them.
                    checkForUpdates()
                }
                
                // 2. Verificar mensaje de inicio
                checkStartupMessage()
                
                // 3. Cargar contenido local por defecto
                loadLocalContent(false)
                
                // 4. Cargar configuración de anuncios
                loadAdsConfig()
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando datos iniciales", e)
                // Fallback a contenido local incluso si falla todo lo demás
                loadLocalContent(false)
                showError("Error iniciando la aplicación")
            }
        }
    }
    
    companion object {
        private const val TAG = "MainViewModel"
    }
}
