/*
 * Shows the loading dialog while loading and dismisses it when loading stops, except during the
 * initial load. That load only clears the shared flag when it ends.
 */
package zuper.series.turcas

import kotlin.jvm.internal.Ref

internal class LoadingStateObserver(
    private val isInitialLoading: Ref.BooleanRef,
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(isLoading: Boolean) {
        if (!isInitialLoading.element) {
            if (isLoading) {
                // Checking isShowing first avoids showing or dismissing the dialog twice.
                if (!activity.loadingDialog.isShowing) activity.loadingDialog.show()
            } else {
                if (activity.loadingDialog.isShowing) activity.loadingDialog.dismiss()
            }
        } else if (!isLoading) {
            // The first load shows no dialog; later loads do.
            isInitialLoading.element = false
        }
    }
}
