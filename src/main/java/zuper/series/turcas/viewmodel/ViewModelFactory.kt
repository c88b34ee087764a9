/*
 * Builds MainViewModel for a ViewModelProvider, passing it six collaborators. Each is created from
 * the one Context on first use and then shared by every MainViewModel this factory creates.
 */
package zuper.series.turcas.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import zuper.series.turcas.dashboard.DashboardSync
import zuper.series.turcas.database.AppRepository
import zuper.series.turcas.database.DatabaseHelper
import zuper.series.turcas.notifications.FCMTokenManager
import zuper.series.turcas.services.AdsConfigService
import zuper.series.turcas.utils.NetworkManager

class ViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    
    // Componentes lazy para evitar inicialización prematura
    private val repository by lazy { AppRepository(context) }
    private val databaseHelper by lazy { DatabaseHelper.getInstance(context) }
    private val dashboardSync by lazy { DashboardSync(context) }
    private val networkManager by lazy { NetworkManager.getInstance(context) }
    private val adsConfigService by lazy { AdsConfigService(context) }
    private val fcmTokenManager by lazy { FCMTokenManager(context) }
    
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches when T is a supertype of MainViewModel, such as ViewModel
        // itself.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return MainViewModel(
                repository = repository,
                dashboardSync = dashboardSync,
                databaseHelper = databaseHelper,
                networkManager = networkManager,
                adsConfigService = adsConfigService,
                fcmTokenManager = fcmTokenManager
            ) as T
        }
        // Any other class fails here instead of returning a value, so the provider reports the
        // error when the model is created.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
