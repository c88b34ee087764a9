package zuper.series.turcas.notifications

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import androidx.lifecycle.LifecycleCoroutineScope

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import zuper.series.turcas.utils.SecurePreferences

/**
 * Clase para gestionar los tokens de Firebase Cloud Messaging.
 */
class FCMTokenManager(private val context: Context) {
    private val securePrefs by lazy { SecurePreferences(context) }
    private val TAG = "FCMTokenManager"
    
    // Claves para las preferencias
    private val FCM_TOKEN_KEY = "fcm_token"
    private val TOKEN_SENT_KEY = "fcm_token_sent"
    private val LAST_TOKEN_CHECK_KEY = "last_token_check"
    
    // Tiempo entre verificaciones de token (1 semana en milisegundos)
    private val TOKEN_CHECK_INTERVAL = 7 * 24 * 60 * 60 * 1000L
    
    /**
     * Verifica si hay conexión a internet disponible.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        // On API 23 and up, VALIDATED requires the network to have passed the system's
        // connectivity probe, so a network that is connected but unvalidated counts as offline.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else {
            @Suppress("DEPRECATION")
            val networkInfo = connectivityManager.activeNetworkInfo
            @Suppress("DEPRECATION")
            networkInfo != null && networkInfo.isConnected
        }
    }
    
    /**
     * Obtiene el token FCM actual con manejo robusto de errores.
     */
    fun getToken(coroutineScope: LifecycleCoroutineScope, callback: (String?) -> Unit) {
        // Primero intentar obtener el token almacenado localmente
        val storedToken = securePrefs.getString(FCM_TOKEN_KEY, null)
        
        // A stored token goes to the callback at once. The background check only rewrites storage
        // and never calls the callback again, so a changed token reaches callers on their next
        // call.
        if (!storedToken.isNullOrEmpty()) {
            Log.d(TAG, "Usando token FCM almacenado")
            callback(storedToken)
            
            // Verificar el token solo si ha pasado suficiente tiempo
            if (shouldCheckToken() && isNetworkAvailable()) {
                verifyTokenInBackground(coroutineScope)
            }
            return
        }
        
        // Si no hay token almacenado, verificar conectividad
        if (!isNetworkAvailable()) {
            Log.d(TAG, "No hay conexión a internet y no hay token almacenado")
            callback(null)
            return
        }
        
        // Si hay conectividad pero no hay token, solicitar uno
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                Log.d(TAG, "Nuevo FCM Token obtenido")
                
                // Guardar token localmente
                securePrefs.saveString(FCM_TOKEN_KEY, token)
                // A new token counts as unsent, so needsToSendToken reports true until
                // markTokenAsSent is called.
                securePrefs.saveBoolean(TOKEN_SENT_KEY, false)
                saveLastCheckTime(System.currentTimeMillis())
                
                // The coroutine runs on IO, so the callback is switched to Main before it is
                // invoked.
                withContext(Dispatchers.Main) {
                    callback(token)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error obteniendo FCM token", e)
                withContext(Dispatchers.Main) {
                    callback(null)
                }
            }
        }
    }
    
    /**
     * Guarda la hora de la última verificación de token.
     */
    private fun saveLastCheckTime(timestamp: Long) {
        securePrefs.saveString(LAST_TOKEN_CHECK_KEY, timestamp.toString())
    }
    
    /**
     * Obtiene la hora de la última verificación de token.
     */
    private fun getLastCheckTime(): Long {
        // The "0" default means no check has been stored yet, so shouldCheckToken returns true on
        // first use.
        val lastCheckStr = securePrefs.getString(LAST_TOKEN_CHECK_KEY, "0")
        return try {
            // The time is stored as a string, so text that does not parse also falls back to 0 and
            // forces a check.
            lastCheckStr?.toLong() ?: 0L
        } catch (e: Exception) {
            0L
        }
    }
    
    /**
     * Determina si es momento de verificar el token nuevamente.
     */
    private fun shouldCheckToken(): Boolean {
        val lastCheckTime = getLastCheckTime()
        // If the system clock moved back past the stored time, the difference is negative and no
        // check runs until the week has passed again.
        return (System.currentTimeMillis() - lastCheckTime) > TOKEN_CHECK_INTERVAL
    }
    
    /**
     * Verifica el token en segundo plano.
     */
    private fun verifyTokenInBackground(coroutineScope: LifecycleCoroutineScope) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "Verificando token FCM en segundo plano")
                val currentToken = FirebaseMessaging.getInstance().token.await()
                val storedToken = securePrefs.getString(FCM_TOKEN_KEY, null)
                
                // A null stored token also differs, so the fetched token is saved and marked as
                // unsent.
                if (currentToken != storedToken) {
                    Log.d(TAG, "Token FCM ha cambiado, actualizando")
                    securePrefs.saveString(FCM_TOKEN_KEY, currentToken)
                    securePrefs.saveBoolean(TOKEN_SENT_KEY, false)
                }
                
                // Actualizar la hora de la última verificación
                saveLastCheckTime(System.currentTimeMillis())
            } catch (e: Exception) {
                Log.e(TAG, "Error verificando FCM token en segundo plano", e)
            }
        }
    }
    
    /**
     * Verifica si es necesario enviar el token al servidor.
     */
    fun needsToSendToken(): Boolean {
        val storedToken = securePrefs.getString(FCM_TOKEN_KEY, null)
        // With no token stored, nothing is sent, whatever the sent flag holds.
        if (storedToken.isNullOrEmpty()) {
            return false
        }
        
        return !securePrefs.getBoolean(TOKEN_SENT_KEY, false)
    }
    
    /**
     * Marca el token como enviado al servidor.
     */
    fun markTokenAsSent() {
        securePrefs.saveBoolean(TOKEN_SENT_KEY, true)
        Log.d(TAG, "Token FCM marcado como enviado al servidor")
    }
    
    /**
     * Método público para refrescar intencionalmente el token FCM.
     */
    fun refreshToken(coroutineScope: LifecycleCoroutineScope) {
        if (!isNetworkAvailable()) {
            Log.d(TAG, "No hay conexión a internet. Omitiendo actualización de token FCM.")
            return
        }
        
        // Verificar si realmente necesitamos actualizar el token
        val storedToken = securePrefs.getString(FCM_TOKEN_KEY, null)
        // A missing or empty token always triggers a fetch. An existing token is fetched again
        // only after the weekly interval.
        if (!storedToken.isNullOrEmpty() && !shouldCheckToken()) {
            Log.d(TAG, "Token FCM ya existe y no necesita verificación aún")
            return
        }
        
        Log.d(TAG, "Solicitando actualización de token FCM")
        
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val token = FirebaseMessaging.getInstance().token.await()
                
                // Solo actualizar si el token es diferente
                if (token != securePrefs.getString(FCM_TOKEN_KEY, null)) {
                    Log.d(TAG, "FCM Token actualizado")
                    securePrefs.saveString(FCM_TOKEN_KEY, token)
                    securePrefs.saveBoolean(TOKEN_SENT_KEY, false)
                } else {
                    Log.d(TAG, "FCM Token no ha cambiado")
                }
                
                // Actualizar el tiempo de la última verificación
                saveLastCheckTime(System.currentTimeMillis())
            } catch (e: Exception) {
                Log.e(TAG, "Error actualizando FCM token", e)
            }
        }
    }
}
