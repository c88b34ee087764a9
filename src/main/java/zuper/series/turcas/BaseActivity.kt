package zuper.series.turcas

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/**
 * Base de las actividades de la app: recuerda la que está en primer plano.
 */
open class BaseActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        currentActivity = WeakReference(this)
    }

    override fun onPause() {
        if (currentActivity?.get() === this) {
            currentActivity = null
        }
        super.onPause()
    }

    companion object {
        @Volatile
        private var currentActivity: WeakReference<Activity>? = null

        fun getCurrentActivity(): Activity? = currentActivity?.get()
    }
}
