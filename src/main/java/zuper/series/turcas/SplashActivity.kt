/*
 * Shows the app version on a splash screen and sets up the database, network and dashboard-sync
 * helpers. A background coroutine then checks for updates when a network is available, keeps the
 * splash visible for a minimum time and opens MainActivity. onCreate runs
 * initializeBasicComponents before loadResources because the coroutine reads networkManager and
 * dashboardSync. An exception that escapes those steps shows an error message and still opens
 * MainActivity after a pause.
 */
package zuper.series.turcas

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import zuper.series.turcas.dashboard.DashboardSync
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.utils.NetworkManager

class SplashActivity : BaseActivity() {
    private lateinit var loadingText: TextView
    private lateinit var versionText: TextView
    lateinit var dashboardSync: DashboardSync
    private var dbHelper: DatabaseHelper? = null
    private lateinit var networkManager: NetworkManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        loadingText = findViewById(R.id.loadingText)
        versionText = findViewById(R.id.versionText)

        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionText.text = "v${packageInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("SplashActivity", "Error obteniendo información del paquete", e)
        }

        // Inicializar componentes básicos
        initializeBasicComponents()

        // Cargar recursos de forma asíncrona
        loadResources()
    }

    private fun initializeBasicComponents() {
        // If any step here throws, the later lateinit fields stay unset. Reading networkManager in
        // loadResources then throws, and the flow falls to its error path.
        try {
            // Inicializar componentes esenciales (operaciones rápidas)
            dbHelper = DatabaseHelper.getInstance(this)
            networkManager = NetworkManager.getInstance(applicationContext)
            dashboardSync = DashboardSync(this)
        } catch (e: Exception) {
            Log.e("SplashActivity", "Error inicializando componentes básicos", e)
        }
    }

    private fun loadResources() {
        // lifecycleScope cancels this coroutine when the activity is destroyed. The work starts on
        // Dispatchers.Default, and each view update switches to Main.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                // 1. Obtener tiempo de inicio para calcular mínimo tiempo de splash
                val startTime = System.currentTimeMillis()
                val minSplashTime = 1500L // 1.5 segundos mínimo

                // 2. Verificar conexión y actualizaciones
                val hasConnection = networkManager.isNetworkAvailable()
                if (hasConnection) {
                    withContext(Dispatchers.Main) {
                        updateLoadingText("Verificando actualizaciones...")
                    }

                    try {
                        // Verificar actualizaciones con timeout
                        val updateResult = withContext(Dispatchers.IO) {
                            try {
                                // When the check runs longer than 3000 ms, withTimeout throws. The
                                // catch below turns that, or any other error, into null, so the
                                // splash keeps going instead of failing.
                                withTimeout(3000L) { // 3 segundos máximo
                                    dashboardSync.checkForUpdates()
                                }
                            } catch (e: Exception) {
                                Log.e("SplashActivity", "Error o timeout verificando actualizaciones", e)
                                null
                            }
                        }

                        // Actualizar si es necesario
                        if (updateResult?.hasUpdate == true) {
                            // This runs only for a non-null result whose hasUpdate is true. A null
                            // from a timeout or an error skips the message.
                            withContext(Dispatchers.Main) {
                                updateLoadingText("Actualizando recursos...")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "Error en el proceso de actualización", e)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        updateLoadingText("Cargando recursos locales...")
                    }
                }

                // 3. Esperar tiempo mínimo para animación
                val elapsed = System.currentTimeMillis() - startTime
                // For example, if the update check took 400 ms, remaining is 1100 ms and the code
                // waits. If it took 2000 ms, remaining is -500 and there is no extra wait.
                val remaining = minSplashTime - elapsed

                if (remaining > 0) {
                    try {
                        // delay throws CancellationException when lifecycleScope is cancelled.
                        // Here it is logged rather than rethrown.
                        delay(remaining)
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "Error en delay final", e)
                    }
                }

                // 4. Iniciar MainActivity en el hilo principal
                withContext(Dispatchers.Main) {
                    startMainActivity()
                }
            } catch (e: Exception) {
                Log.e("SplashActivity", "Error cargando recursos", e)

                // Fallback para mostrar error y continuar después de breve pausa
                withContext(Dispatchers.Main) {
                    updateLoadingText("Error cargando recursos")

                    // Esperar brevemente antes de iniciar MainActivity
                    Handler(Looper.getMainLooper()).postDelayed({
                        startMainActivity()
                    }, 1000)
                }
            }
        }
    }

     fun updateLoadingText(text: String) {
        // If the caller is already on the main thread, runOnUiThread runs the block at once.
        // Otherwise it posts the block to the main thread.
        runOnUiThread {
            loadingText.text = text
        }
    }

    fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // The fade animations apply to the startActivity call just made. finish then removes the
        // splash from the back stack, so pressing Back does not return to it.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }
}
