package zuper.series.turcas

import zuper.series.turcas.dashboard.UpdateInfo

internal suspend fun MainActivity.loadUpdateInfo(): UpdateInfo {
    // Passes false to checkForUpdates; a missing result counts as no update.
    return viewModel.checkForUpdates(false) ?: UpdateInfo()
}
