package zuper.series.turcas.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import zuper.series.turcas.BaseActivity

/**
 * Manejador de errores no capturados que evita crashes y bucles
 */
object ErrorHandler {

    private const val TAG = "ErrorHandler"
    private const val RESTART_DELAY_MS = 1000 // 1 segundo
    private const val MAX_CRASH_COUNT = 3 // Máximo número de crashes antes de considerar un bucle
    private const val CRASH_COOLDOWN_MS = 60000 // 1 minuto en ms

    /**
     * Saved before installing our own handler so it can be restored if init fails or reused when
     * handling a crash fails.
     */
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private var applicationContext: Context? = null
    private var mainActivityClass: Class<*>? = null
    private var initialized = false

    /**
     * Inicializa el manejador de errores
     *
     * @param application Instancia de la aplicación
     * @param mainActivity Clase de la actividad principal para reiniciar
     */
    fun init(application: Application, mainActivity: Class<*>) {
        try {
            // Repeated calls are ignored, so the first mainActivity class passed is the one later
            // restarts use.
            if (initialized) {
                Log.d(TAG, "ErrorHandler ya inicializado")
                return
            }

            applicationContext = application.applicationContext
            mainActivityClass = mainActivity

            // Guardar el manejador predeterminado
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

            // Establecer nuestro manejador
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                handleUncaughtException(thread, throwable)
            }

            initialized = true
            Log.d(TAG, "ErrorHandler inicializado correctamente")

            // Verificar si hay crashes previos
            Handler(Looper.getMainLooper()).postDelayed({
                checkPreviousCrashes()
            }, 5000) // Verificar 5 segundos después de iniciar
        } catch (e: Exception) {
            Log.e(TAG, "Error inicializando ErrorHandler", e)
            // Restores whatever handler was captured; if the failure came before it was captured,
            // this sets null.
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        }
    }

    /**
     * Maneja excepciones no capturadas
     */
    private fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        try {
            Log.e(TAG, "Error no capturado en hilo ${thread.name}: ${throwable.message}", throwable)

            // Verificar si estamos en un bucle de crashes, antes de que este crash reescriba last_crash
            val inCrashLoop = isInCrashLoop()

            // Guardar información del error
            saveErrorToFile(throwable)

            if (inCrashLoop) {
                Log.w(TAG, "Detectado bucle de crashes. Terminando la aplicación sin reiniciar.")
                terminateApp()
            } else {
                // Reiniciar la aplicación
                restartApp()
            }
        } catch (e: Exception) {
            // Only Exception is caught here; an Error thrown inside this handler is not caught.
            Log.e(TAG, "Error en el manejador de errores", e)
            // Si algo falla en nuestro manejador, dejar que el manejador predeterminado se encargue
            defaultHandler?.uncaughtException(thread, throwable) ?: terminateApp()
        }
    }

    /**
     * Guarda información del error en un archivo
     */
    private fun saveErrorToFile(throwable: Throwable) {
        val context = applicationContext ?: return

        try {
            val errorDir = File(context.filesDir, "error_logs")
            if (!errorDir.exists()) {
                errorDir.mkdirs()
            }

            // Second resolution: two crashes within the same second write to the same file, and
            // the later one replaces the earlier.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val errorFile = File(errorDir, "error_$timestamp.txt")

            FileOutputStream(errorFile).use { fos ->
                val errorInfo = "Timestamp: $timestamp\n" +
                        "Error: ${throwable.message}\n" +
                        "Stack trace:\n${throwable.stackTraceToString()}"

                fos.write(errorInfo.toByteArray())
            }

            // Guardar fecha del crash para seguimiento
            val lastCrashFile = File(errorDir, "last_crash")
            val crashTime = System.currentTimeMillis()

            // Overwritten on every crash, so it only ever holds the latest crash time in epoch
            // milliseconds.
            FileOutputStream(lastCrashFile).use { fos ->
                fos.write(crashTime.toString().toByteArray())
            }

            // Incrementar contador de crashes
            incrementCrashCounter(errorDir)

        } catch (e: Exception) {
            Log.e(TAG, "Error guardando información del error", e)
        }
    }

    /**
     * Incrementa el contador de crashes recientes
     */
    private fun incrementCrashCounter(errorDir: File) {
        try {
            val counterFile = File(errorDir, "crash_counter")
            var count = 1

            if (counterFile.exists()) {
                val value = counterFile.readText().trim()
                // Empty or non-numeric content counts as 0, so the counter restarts at 1.
                count = (value.toIntOrNull() ?: 0) + 1
            }

            FileOutputStream(counterFile).use { fos ->
                fos.write(count.toString().toByteArray())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error incrementando contador de crashes", e)
        }
    }

    /**
     * Verifica si estamos en un bucle de crashes
     */
    private fun isInCrashLoop(): Boolean {
        try {
            val context = applicationContext ?: return false
            val errorDir = File(context.filesDir, "error_logs")

            if (!errorDir.exists()) {
                return false
            }

            val counterFile = File(errorDir, "crash_counter")

            if (!counterFile.exists()) {
                return false
            }

            // Crashes counted before this one. The counter only grows here; it is cleared only when
            // checkPreviousCrashes finds it above MAX_CRASH_COUNT.
            val count = counterFile.readText().trim().toIntOrNull() ?: 0

            // Verificar último momento de crash
            val lastCrashFile = File(errorDir, "last_crash")

            if (!lastCrashFile.exists()) {
                return false
            }

            val lastCrashTime = lastCrashFile.readText().trim().toLongOrNull() ?: 0L
            val currentTime = System.currentTimeMillis()

            // Estamos en un bucle si, con este, hubo más de MAX_CRASH_COUNT crashes y el anterior fue hace menos de CRASH_COOLDOWN_MS
            return count + 1 > MAX_CRASH_COUNT && (currentTime - lastCrashTime) < CRASH_COOLDOWN_MS
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando bucle de crashes", e)
            return false
        }
    }

    /**
     * Reinicia la aplicación
     */
    private fun restartApp() {
        try {
            val context = applicationContext ?: return
            val mainClass = mainActivityClass ?: return

            val intent = Intent(context, mainClass).apply {
                // CLEAR_TASK together with NEW_TASK starts the activity in a fresh task. The
                // from_crash extra marks this launch as a relaunch.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("from_crash", true)
            }

            // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PendingIntent.FLAG_IMMUTABLE
                else 0
            )

            // Usar alarm manager para programar el reinicio
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The system holds the alarm, so it still fires after this process is killed. It must
            // be scheduled before terminateApp. RTC does not wake a sleeping device.
            alarmManager.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + RESTART_DELAY_MS,
                pendingIntent
            )

            // Terminar el proceso actual
            terminateApp()

        } catch (e: Exception) {
            Log.e(TAG, "Error reiniciando la aplicación", e)
            terminateApp()
        }
    }

    /**
     * Termina la aplicación completamente
     */
    private fun terminateApp() {
        // killProcess on the own pid normally does not return; System.exit then ends the JVM with
        // code 10.
        Process.killProcess(Process.myPid())
        System.exit(10) // Código de salida personalizado
    }

    /**
     * Verifica crashes previos y avisa al usuario si hubo demasiados
     */
    private fun checkPreviousCrashes() {
        try {
            val context = applicationContext ?: return
            val errorDir = File(context.filesDir, "error_logs")

            if (!errorDir.exists()) {
                return
            }

            val counterFile = File(errorDir, "crash_counter")

            if (!counterFile.exists()) {
                return
            }

            val count = counterFile.readText().trim().toIntOrNull() ?: 0

            // Si hubo muchos crashes, mostrar un mensaje al usuario
            if (count > MAX_CRASH_COUNT) {
                // Resetear contador
                counterFile.delete()

                // Mostrar diálogo en el thread principal, sobre la actividad en primer plano si la hay
                Handler(Looper.getMainLooper()).post {
                    showCrashDialog(BaseActivity.getCurrentActivity() ?: context)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error verificando crashes previos", e)
        }
    }

    /**
     * Muestra un diálogo informando sobre los crashes
     */
    private fun showCrashDialog(context: Context) {
        try {
            // Necesitamos un contexto válido de actividad para mostrar el diálogo
            if (context is Activity && !context.isFinishing) {
                AlertDialog.Builder(context)
                    .setTitle("Recuperación de error")
                    .setMessage("La aplicación se ha recuperado de errores recurrentes. " +
                            "Si continúa experimentando problemas, por favor reinstale la aplicación.")
                    .setPositiveButton("Entendido", null)
                    .show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error mostrando diálogo de crash", e)
        }
    }

    /**
     * Limpia los logs de errores antiguos
     */
    fun cleanupOldLogs() {
        try {
            val context = applicationContext ?: return
            val errorDir = File(context.filesDir, "error_logs")

            if (!errorDir.exists()) {
                return
            }

            // The filter keeps last_crash and crash_counter out of cleanup.
            val errorFiles = errorDir.listFiles { file ->
                file.name.startsWith("error_") && file.name.endsWith(".txt")
            } ?: return

            // Mantener solo los 10 errores más recientes
            if (errorFiles.size > 10) {
                // Oldest first by modification time. For example, 13 files gives 3 deletions,
                // leaving the 10 newest.
                val sortedFiles = errorFiles.sortedBy { it.lastModified() }
                val filesToDelete = sortedFiles.size - 10

                for (i in 0 until filesToDelete) {
                    sortedFiles[i].delete()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error limpiando logs antiguos", e)
        }
    }
}
