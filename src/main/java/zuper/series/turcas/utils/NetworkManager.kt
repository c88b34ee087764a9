/*
 * Keeps one process-wide object that reports network changes and runs HTTP calls. Building it
 * registers a system callback for networks with internet capability. That callback forwards each
 * onAvailable or onLost to every NetworkCallback in a copy-on-write list, which screens add to and
 * remove from around their lifetime. get and postJson build OkHttp requests that run on the IO
 * dispatcher and turn HTTP failures and caught exceptions into NetworkResponse.Error. The
 * companion cleanup unregisters the system callback and drops the instance, so the next
 * getInstance builds a new one.
 */
package zuper.series.turcas.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.os.Build
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Estado de la red y peticiones HTTP de la aplicación. Una sola instancia por proceso: los avisos
 * del sistema (ConnectivityManager) llegan a cada NetworkCallback registrado.
 */
class NetworkManager private constructor(context: Context) {

    abstract class NetworkCallback {
        abstract fun onNetworkAvailable()
        abstract fun onNetworkLost()
    }

    sealed class NetworkResponse {
        data class Success(val data: String) : NetworkResponse()
        data class Error(val message: String) : NetworkResponse()
    }

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Copy-on-write lets the system callback iterate while a screen registers or unregisters on
     * another thread, without a ConcurrentModificationException.
     */
    private val callbacks = CopyOnWriteArrayList<NetworkCallback>()
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val systemCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // This runs on the system's callback thread, not the main thread, so listeners post
            // their own UI work.
            callbacks.forEach { it.onNetworkAvailable() }
        }

        override fun onLost(network: Network) {
            callbacks.forEach { it.onNetworkLost() }
        }
    }

    init {
        // The request matches any network with internet capability, so onAvailable can fire once
        // per matching network, for example once for Wi-Fi and once for mobile data.
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            systemCallback
        )
    }

    /**
     * Como en AdsConfigService: desde API 23 la red debe estar validada por el sistema.
     */
    fun isNetworkAvailable(): Boolean {
        // Before API 23 there is no activeNetwork, so the older NetworkInfo check is used, and
        // validation is not checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            return connectivityManager.activeNetworkInfo?.isConnected == true
        }
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Both capabilities are required because a network can claim internet access but stay
        // unvalidated, for example behind a captive portal.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    fun registerCallback(callback: NetworkCallback) {
        // addIfAbsent makes a repeated registration a no-op, so each listener hears each event
        // once.
        callbacks.addIfAbsent(callback)
    }

    fun unregisterCallback(callback: NetworkCallback) {
        callbacks.remove(callback)
    }

    suspend fun get(url: String): NetworkResponse =
        execute(Request.Builder().url(url).get().build())

    suspend fun postJson(url: String, json: JSONObject): NetworkResponse =
        execute(Request.Builder().url(url).post(json.toString().toRequestBody(JSON)).build())

    private suspend fun execute(request: Request): NetworkResponse = withContext(Dispatchers.IO) {
        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                if (response.isSuccessful) {
                    NetworkResponse.Success(body)
                } else {
                    // A non-2xx response keeps only its status code: a 404 becomes Error("HTTP
                    // 404").
                    NetworkResponse.Error("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error en la petición a ${request.url}", e)
            // An exception with no message falls back to its class name, for example
            // SocketTimeoutException.
            NetworkResponse.Error(e.message ?: e.javaClass.simpleName)
        }
    }

    fun tagCurrentThread(tag: Int) {
        TrafficStats.setThreadStatsTag(tag)
    }

    fun clearCurrentThreadTag() {
        TrafficStats.clearThreadStatsTag()
    }

    /**
     * Deja de escuchar al sistema y olvida los callbacks registrados.
     */
    fun cleanup() {
        callbacks.clear()
        try {
            // The system throws IllegalArgumentException for a callback that is not registered,
            // for example when cleanup runs a second time, so that case is only logged.
            connectivityManager.unregisterNetworkCallback(systemCallback)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "El callback del sistema ya no estaba registrado")
        }
    }

    companion object {
        private const val TAG = "NetworkManager"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        @Volatile
        private var instance: NetworkManager? = null

        fun getInstance(context: Context): NetworkManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // The second check inside the lock stops two racing threads from each building an
            // instance and a system registration.
            return instance ?: synchronized(this) {
                instance ?: NetworkManager(context).also { instance = it }
            }
        }

        /**
         * Libera la instancia del proceso; la próxima llamada a getInstance crea otra.
         */
        fun cleanup() {
            synchronized(this) {
                instance?.cleanup()
                instance = null
            }
        }
    }
}
