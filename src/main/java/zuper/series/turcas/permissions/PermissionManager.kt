/*
 * Asks for the notification permission at run time, only on Android 13 and later and only while it
 * is not yet granted. The answer reaches the activity's onRequestPermissionsResult under request
 * code 1001.
 */
package zuper.series.turcas.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Pide el permiso de notificaciones (Android 13 en adelante) cuando aún no está concedido.
 */
class PermissionManager(private val activity: Activity) {

    fun checkAndRequestPermissions() {
        // Below API 33 the permission has no runtime grant, so nothing is asked there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_NOTIFICATIONS
            )
        }
    }

    companion object {
        private const val REQUEST_CODE_NOTIFICATIONS = 1001
    }
}
