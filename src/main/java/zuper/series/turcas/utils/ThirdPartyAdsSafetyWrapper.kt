package zuper.series.turcas.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import zuper.series.turcas.BaseActivity
import zuper.series.turcas.MyApplication

/**
 * Contenedor de seguridad para manejar operaciones de anuncios de terceros,
 * buscando un contexto visual en lugar de un contexto de aplicación.
 */
object ThirdPartyAdsSafetyWrapper {

    private const val TAG = "AdsSafetyWrapper"

    /**
     * Ejecuta una operación relacionada con anuncios usando el mejor contexto posible
     *
     * @param context Contexto original
     * @param operation Función lambda que recibe el contexto optimizado
     * @param onError Función opcional para manejar errores
     */
    fun executeAdOperation(
        context: Context,
        operation: (Context) -> Unit,
        onError: ((Exception) -> Unit)? = null
    ) {
        // Contexts are tried in order: the given live Activity, the tracked current Activity,
        // MyApplication.visualContext, then the original. operation runs at most once. If
        // operation itself throws, the next context isn't tried; the exception goes to onError.
        try {
            // Primero verificamos si ya tenemos un contexto visual válido
            if (context is Activity && !context.isFinishing) {
                operation(context)
                return
            }

            // Intentar obtener la actividad actual de nuestro seguimiento
            val currentActivity = BaseActivity.getCurrentActivity()
            if (currentActivity != null && !currentActivity.isFinishing) {
                operation(currentActivity)
                return
            }

            // Verificar si es nuestra clase especial MyApplication
            val appContext = context.applicationContext
            if (appContext is MyApplication) {
                // visualContext is used without any isFinishing check.
                operation(appContext.getVisualContext())
                return
            }

            // Si llegamos aquí, usar el contexto original
            Log.w(TAG, "No se encontró un contexto óptimo, usando el contexto original")
            operation(context)

        } catch (e: Exception) {
            Log.e(TAG, "Error ejecutando operación de anuncios", e)
            // With no onError, the failure is only logged.
            onError?.invoke(e)
        }
    }

    /**
     * Versión para ejecutar en el hilo principal
     */
    fun executeAdOperationOnMainThread(
        context: Context,
        operation: (Context) -> Unit,
        onError: ((Exception) -> Unit)? = null
    ) {
        // On the main thread this runs synchronously. Otherwise it is posted, so the caller
        // returns before operation runs and any error reaches onError on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executeAdOperation(context, operation, onError)
        } else {
            Handler(Looper.getMainLooper()).post {
                executeAdOperation(context, operation, onError)
            }
        }
    }

    /**
     * Obtiene un contexto seguro para operaciones de anuncios
     * Útil cuando se necesita un contexto para inicializar componentes
     */
    fun getSafeAdContext(context: Context): Context {
        // Primero verificamos si el contexto proporcionado es válido
        if (context is Activity && !context.isFinishing) {
            // This uses the same fallback order as executeAdOperation, so keep the two in step.
            return context
        }

        // Verificar la actividad actual usando nuestro seguimiento de actividades
        val currentActivity = BaseActivity.getCurrentActivity()
        if (currentActivity != null && !currentActivity.isFinishing) {
            return currentActivity
        }

        // Obtener un contexto alternativo usando nuestra clase MyApplication
        val appContext = context.applicationContext
        if (appContext is MyApplication) {
            return appContext.getVisualContext()
        }

        // Si todo falla, devolver el contexto original (debería ser el último recurso)
        Log.w(TAG, "No se encontró un contexto óptimo, devolviendo el contexto original")
        return context
    }

}
