package zuper.series.turcas.utils

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Utilidad para registrar mensajes de log de manera segura
 */
object LogUtils {
    private const val TAG = "SyleLin"
    /**
     * Starts false and changes only through setDebugMode.
     */
    var isDebug = false
        private set

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(tag, message, throwable)
        } else {
            Log.e(tag, message)
        }
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    /**
     * Configura el looper principal para logging
     */
    fun setupMainLooperLogger() {
        val mainHandler = Handler(Looper.getMainLooper())

        // En debug, registrar periódicamente que el looper sigue activo
        mainHandler.post {
            Log.d(TAG, "Main looper logger configurado")
            // isDebug is read once when this post runs; enabling debug later does not start the
            // heartbeat.
            if (isDebug) {
                val heartbeatHandler = Handler(Looper.getMainLooper())
                // Re-posts itself every 5 seconds with no stop condition while the main looper
                // runs.
                heartbeatHandler.post(object : Runnable {
                    override fun run() {
                        Log.d(TAG, "Looper principal activo")
                        // Verificar cada 5 segundos en modo debug
                        heartbeatHandler.postDelayed(this, 5000)
                    }
                })
            }
        }
    }

    /**
     * Registra errores específicos relacionados con anuncios
     */
    fun logAdError(tag: String, message: String, e: Exception? = null) {
        // Ad errors are dropped entirely unless debug mode is on.
        if (isDebug) {
            Log.e(tag, "Ad Error: $message", e)
        }
    }

    fun setDebugMode(debug: Boolean) {
        isDebug = debug
    }
}
