package zuper.series.turcas

import zuper.series.turcas.dashboard.UpdateInfo

internal suspend fun MainActivity.loadUpdateInfo(): UpdateInfo {
    // Passes false to checkForUpdates and returns its result unchanged.
    return viewModel.checkForUpdates(false)
}
