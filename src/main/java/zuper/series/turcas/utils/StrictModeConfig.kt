package zuper.series.turcas.utils

import android.os.Build
import android.os.StrictMode
import android.util.Log

/**
 * Configuración para StrictMode que es más tolerante con las bibliotecas de terceros
 */
object StrictModeConfig {
    private const val TAG = "StrictModeConfig"

    /**
     * Configura StrictMode de manera más tolerante para permitir que bibliotecas de terceros funcionen
     * correctamente sin lanzar excepciones por operaciones incumplidas.
     */
    fun setupForThirdPartyLibraries() {

        // Any failure is only logged. A thread policy already set before the failure stays in
        // effect.
        try {
            Log.d(TAG, "Configurando StrictMode para bibliotecas de terceros")

            // Thread policies - intentamos ser más permisivos con las operaciones de red y de E/S
            val builder = StrictMode.ThreadPolicy.Builder()
                // Permitimos operaciones de red en el hilo principal que pueden estar en bibliotecas
                .permitNetwork()

                // En Android 6.0 (API 23) o superior, intentamos permitir E/S sin búfer
                .apply {
                    // permitUnbufferedIo is looked up by reflection. If it is absent, the failure
                    // is logged and the policy is built without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            // El método se invoca por reflexión
                            val method =
                                StrictMode.ThreadPolicy.Builder::class.java.getMethod("permitUnbufferedIo")
                            // It is invoked on this same builder, so its effect carries into the
                            // chain. apply returns the builder either way.
                            method.invoke(this)
                            Log.d(TAG, "Método permitUnbufferedIo aplicado correctamente")
                        } catch (e: Exception) {
                            Log.w(TAG, "No se pudo aplicar permitUnbufferedIo: ${e.message}")
                        }
                    }
                }

                // Solo registramos las infracciones en el log, sin lanzar excepciones
                .penaltyLog()

            // This replaces the thread policy of the calling thread only.
            StrictMode.setThreadPolicy(builder.build())

            // VM policies - detección de fugas de objetos
            val vmBuilder = StrictMode.VmPolicy.Builder()
                // Detectamos fugas de actividades
                .detectActivityLeaks()
                // Detectamos objetos de registro no liberados
                .detectLeakedRegistrationObjects()

            // En Android 8.0 (API 26) en adelante, podemos ser más específicos
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Monitoreamos URIs de contenido sin permisos
                vmBuilder.detectContentUriWithoutPermission()
            }

            // VM violations are only logged, never fatal.
            vmBuilder.penaltyLog()
            StrictMode.setVmPolicy(vmBuilder.build())

            Log.d(
                TAG,
                "StrictMode configurado correctamente para ser más tolerante con bibliotecas de terceros"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error configurando StrictMode: ${e.message}")
        }
    }

    /**
     * Configura StrictMode de forma normal para el desarrollo (más estricto, detecta problemas)
     */
    fun setupForNormalOperation() {
        // Only the thread policy is set here. Any VM policy from setupForThirdPartyLibraries stays
        // active.
        try {
            Log.d(TAG, "Configurando StrictMode para operación normal")

            val builder = StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            // This uses the same reflection pattern, so a missing method only logs
                            // a warning.
                            val method =
                                StrictMode.ThreadPolicy.Builder::class.java.getMethod("detectResourceMismatches")
                            method.invoke(this)
                        } catch (e: Exception) {
                            Log.w(TAG, "No se pudo aplicar detectResourceMismatches: ${e.message}")
                        }
                    }
                }
                // Usamos penalty de logs para visualización pero sin lanzar excepciones
                .penaltyLog()

            StrictMode.setThreadPolicy(builder.build())

            Log.d(TAG, "StrictMode configurado correctamente para operación normal")
        } catch (e: Exception) {
            Log.e(TAG, "Error configurando StrictMode: ${e.message}")
        }
    }

}
