/*
 * Sends a non-null token to the server through the view model, but only when the token manager
 * says one is needed.
 */
package zuper.series.turcas

internal class FcmTokenListener(
    private val activity: MainActivity
) : (String?) -> Unit {
    override fun invoke(token: String?) {
        token?.let {
            if (activity.fcmTokenManager.needsToSendToken()) {
                activity.viewModel.sendTokenToServer(it, activity)
            }
        }
    }
}
