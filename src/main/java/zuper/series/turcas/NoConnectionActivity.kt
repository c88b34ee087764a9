/*
 * Shows a waiting screen and leaves it once the network returns. A callback is registered with the
 * shared NetworkManager in onCreate and removed in onDestroy. That callback starts MainActivity
 * and finishes this activity.
 */
package zuper.series.turcas

import android.content.Intent
import android.os.Bundle
import zuper.series.turcas.utils.NetworkManager

/**
 * Se muestra al arrancar sin red y sin contenido guardado; vuelve a MainActivity cuando hay red.
 */
class NoConnectionActivity : BaseActivity() {
    private lateinit var networkManager: NetworkManager

    private val networkCallback = object : NetworkManager.NetworkCallback() {
        override fun onNetworkAvailable() {
            // System network notices arrive off the main thread, so the work is posted to the UI
            // thread; the isFinishing check keeps a repeated notice from starting MainActivity
            // twice.
            runOnUiThread {
                if (!isFinishing) {
                    startActivity(Intent(this@NoConnectionActivity, MainActivity::class.java))
                    finish()
                }
            }
        }

        override fun onNetworkLost() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_connection)
        networkManager = NetworkManager.getInstance(applicationContext)
        networkManager.registerCallback(networkCallback)
    }

    override fun onDestroy() {
        networkManager.unregisterCallback(networkCallback)
        super.onDestroy()
    }
}
