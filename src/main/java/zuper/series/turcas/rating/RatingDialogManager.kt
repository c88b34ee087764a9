package zuper.series.turcas.rating

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Class for managing the logic of displaying the rating dialog.
 * It manages when to show the rating dialog based on visit count and configuration.
 * Configuration is obtained through RatingDialogService.
 */
class RatingDialogManager(private val context: Context) {
    companion object {
    private const val PREF_NAME = "rating_dialog_prefs"
        private const val TAG = "RatingDialogManager"
        private const val VERBOSE_LOGGING = false
        
        @Volatile
        private var INSTANCE: RatingDialogManager? = null
        
        fun getInstance(context: Context): RatingDialogManager {
            // Double-checked locking: one shared instance, which keeps the application context so
            // that no activity outlives its screen through it. It cannot show the dialog itself;
            // a screen that shows it makes its own instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RatingDialogManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val KEY_VISIT_COUNT = "visit_count"
    private val KEY_TIMES_SHOWN = "times_shown"

    private val KEY_LAST_SHOWN_VISIT = "last_shown_visit"
    private val KEY_RATED = "has_rated"

    /**
     * Counters live in an app-private preferences file, so they persist across launches until
     * resetCounters runs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val ratingDialogService = RatingDialogService(context.applicationContext)
    private var config: RatingDialogConfig = RatingDialogConfig()
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    
    // Flag para evitar múltiples inicializaciones
    private var isInitialized = false

    /**
     * Inicializa el gestor del diálogo de valoración
     */
    fun initialize() {
        // Because getInstance shares one instance, a visit is counted only once per instance
        // unless incrementVisitCount is called directly.
        if (isInitialized) {
            return
        }
        
        config = ratingDialogService.getConfig()
        
        // Ejecutar incrementVisitCount en el hilo principal si estamos en una actividad
        if (context is android.app.Activity) {
            // runOnUiThread runs the block immediately when already on the main thread, otherwise
            // it posts it.
            context.runOnUiThread {
                incrementVisitCount()
            }
        } else {
            // Si no es una actividad, pasar al hilo principal mediante una corrutina
            coroutineScope.launch(Dispatchers.Main) {
                incrementVisitCount()
            }
        }
        
        isInitialized = true
    }

    /**
     * Incrementa el contador de visitas y verifica si se debe mostrar el diálogo
     */
    fun incrementVisitCount() {
        // While disabled or already rated, visits are not counted at all, so the count only grows
        // while the dialog is eligible.
        if (!config.enabled) {
            Log.d(TAG, "Diálogo de valoración desactivado en la configuración")
            return
        }

        if (hasRated()) {
            Log.d(TAG, "El usuario ya ha valorado la app, no se mostrará el diálogo")
            return
        }

        // Incrementar el contador de visitas
        val currentCount = getVisitCount() + 1
        // apply() writes to disk asynchronously, but later getInt calls on the same prefs see the
        // new value at once.
        prefs.edit().putInt(KEY_VISIT_COUNT, currentCount).apply()

        // Mostrar la configuración en uso, la misma que usan las comprobaciones
        Log.d(TAG, """
            Estado actual del diálogo de valoración:
            - Contador de visitas: $currentCount
            - Mostrar primero en: ${config.showFirstAt} visitas
            - Mostrar de nuevo cada: ${config.showAgainEvery} visitas
            - Máximo mostrado: ${getTimesShown()} de ${config.maxTimes}
            - ¿Ya valorado?: ${hasRated()}
        """.trimIndent())

        val timesShown = getTimesShown()
        val lastShownVisit = prefs.getInt(KEY_LAST_SHOWN_VISIT, 0)
        
        Log.d(TAG, "Estado actual:")
        Log.d(TAG, "- Veces mostrado: $timesShown de ${config.maxTimes} máximas")
        if (lastShownVisit > 0) {
            Log.d(TAG, "- Última aparición: visita #$lastShownVisit")
            Log.d(TAG, "- Visitas desde última aparición: ${currentCount - lastShownVisit}")
        }

        // Si ya se mostró el diálogo el máximo de veces, no mostrar más
        if (timesShown >= config.maxTimes) {
            Log.d(TAG, "Se ha alcanzado el número máximo de apariciones (${config.maxTimes})")
            return
        }

        // Verificar si es la primera vez
        if (shouldShowFirstTime(timesShown, currentCount)) {
            return
        }

        // Verificar si debemos mostrar el diálogo periódicamente
        if (shouldShowPeriodically(timesShown, currentCount)) {
            return
        }

        // No mostrar el diálogo; registrar cuándo será la próxima aparición
        if (timesShown == 0) {
            // Example: showFirstAt = 5 and currentCount = 3 gives "2 more visits (visit #5)".
            Log.d(TAG, "Primera aparición programada en ${config.showFirstAt - currentCount} visitas más (visita #${config.showFirstAt})")
        } else {
            // Example: lastShownVisit = 5, showAgainEvery = 10, currentCount = 8 gives "7 more
            // visits (visit #15)".
            Log.d(TAG, "Próxima aparición en ${config.showAgainEvery - (currentCount - lastShownVisit)} visitas más (visita #${lastShownVisit + config.showAgainEvery})")
        }
        
        Log.d(TAG, "=========================================")
    }

    /**
     * Verifica si es la primera vez que se debe mostrar el diálogo
     */
    private fun shouldShowFirstTime(timesShown: Int, currentCount: Int): Boolean {
        // Uses >= rather than ==, so the first show still happens if the count has already passed
        // showFirstAt.
        if (timesShown == 0 && currentCount >= config.showFirstAt) {
            // Only a dialog that was shown is recorded; with no usable context the visit that
            // reached the threshold stays unrecorded and a later one tries again.
            if (!showRatingDialog()) return false
            prefs.edit()
                .putInt(KEY_TIMES_SHOWN, timesShown + 1)
                .putInt(KEY_LAST_SHOWN_VISIT, currentCount)
                .apply()
            return true
        }
        return false
    }

    /**
     * Verifica si se debe mostrar el diálogo periódicamente
     */
    private fun shouldShowPeriodically(timesShown: Int, currentCount: Int): Boolean {
        if (timesShown > 0 && currentCount >= config.showFirstAt) {
            val lastShown = prefs.getInt(KEY_LAST_SHOWN_VISIT, 0)
            // A lastShown of 0 makes the gap the whole visit count. Example: last shown at 5,
            // every 10, so the next show is on visit 15.
            if ((currentCount - lastShown) >= config.showAgainEvery) {
                if (!showRatingDialog()) return false
                prefs.edit()
                    .putInt(KEY_TIMES_SHOWN, timesShown + 1)
                    .putInt(KEY_LAST_SHOWN_VISIT, currentCount)
                    .apply()
                return true
            }
        }
        return false
    }

    /**
     * Muestra el diálogo de valoración; false si no pudo mostrarse
     */
    private fun showRatingDialog(): Boolean {
        // Verificar si el contexto es válido
        if (!isContextValid()) {
            Log.e(TAG, "No se puede mostrar el diálogo: contexto no válido")
            return false
        }
        
        try {
            // Asegurarnos de que estamos en el hilo principal
            (context as android.app.Activity).runOnUiThread {
                showDialogOnUiThread()
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error al preparar el diálogo de valoración: ${e.message}")
            return false
        }
    }
    
    /**
     * Muestra el diálogo en el hilo principal
     */
    private fun showDialogOnUiThread() {
        try {
            val builder = AlertDialog.Builder(context)
                .setTitle(config.title)
                .setMessage(config.message)
                .setPositiveButton(config.positiveButton) { dialog, _ ->
                    dialog.dismiss()
                    // Only the positive button sets the rated flag. Negative and cancel leave it
                    // false, so the dialog can come back.
                    openPlayStore()
                    // Marcar como valorado tras pulsar el botón positivo
                    prefs.edit().putBoolean(KEY_RATED, true).apply()
                }
                .setNegativeButton(config.negativeButton) { dialog, _ ->
                    // Cerrar el diálogo
                    dialog.dismiss()
                }
                .setCancelable(true)
        
            // Mostrar el diálogo
            builder.show()
        } catch (e: Exception) {
            Log.e(TAG, "Error al mostrar el diálogo en el hilo principal: ${e.message}")
        }
    }

    /**
     * Abre la página de la app en Google Play
     */
    private fun openPlayStore() {
        
        try {
            // Intentar abrir directamente en la app de Google Play
            val uri = Uri.parse("market://details?id=${context.packageName}")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // NEW_TASK allows starting the activity even when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                // Si falla, intentar abrir en el navegador web
                val uri = Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Error al abrir Google Play: ${e.message}")
            }
        }
    }

    /**
     * Reinicia los contadores
     */
    fun resetCounters() {
        // This also clears the rated flag, so the dialog becomes eligible again from visit
        // showFirstAt.
        prefs.edit()
            .putInt(KEY_VISIT_COUNT, 0)
            .putInt(KEY_TIMES_SHOWN, 0)
            .putInt(KEY_LAST_SHOWN_VISIT, 0)
            .putBoolean(KEY_RATED, false)
            .apply()
            
        Log.d(TAG, "Contadores del diálogo de valoración reiniciados")
        Log.d(TAG, "El diálogo se mostrará en la visita ${config.showFirstAt}")
    }
    
    /**
     * Verifica si el contexto actual es válido para mostrar diálogos
     */
    fun isContextValid(): Boolean {
        val isActivity = context is android.app.Activity
        // A context that is not an Activity is reported as finishing and destroyed, so isValid is
        // false.
        val isFinishing = if (context is android.app.Activity) context.isFinishing else true
        val isDestroyed = if (context is android.app.Activity) context.isDestroyed else true
        val isValid = isActivity && !isFinishing && !isDestroyed
        
        Log.d(TAG, "Diagnóstico de contexto:")
        Log.d(TAG, "- Es Activity: $isActivity")
        Log.d(TAG, "- Activity finalizando: $isFinishing")
        Log.d(TAG, "- Activity destruida: $isDestroyed")
        Log.d(TAG, "- Contexto válido: $isValid")
        
        return isValid
    }
    
    /**
     * Muestra el diálogo de valoración inmediatamente (para pruebas)
     */
    fun showDialogNow() {
        Log.d(TAG, "Mostrando diálogo de valoración inmediatamente (para pruebas)")
        showRatingDialog()
    }

    /**
     * Obtiene el número de visitas actual
     */
    private fun getVisitCount(): Int = prefs.getInt(KEY_VISIT_COUNT, 0)

    /**
     * Obtiene el número de veces que se ha mostrado el diálogo
     */
    private fun getTimesShown(): Int = prefs.getInt(KEY_TIMES_SHOWN, 0)
    
    /**
     * Verifica si el usuario ya ha valorado la app
     */
    private fun hasRated(): Boolean = prefs.getBoolean(KEY_RATED, false)

    /**
     * Sustituye la configuración en uso
     */
    fun updateConfig(newConfig: RatingDialogConfig) {
        // Affects the checks, the dialog texts and what incrementVisitCount logs.
        this.config = newConfig
    }
}
