/*
 * Checks and requests permissions first, then loads the initial data.
 */
package zuper.series.turcas

internal suspend fun MainActivity.requestPermissionsAndLoad() {
    permissionManager.checkAndRequestPermissions()
    loadInitialData()
}
