/*
 * Supplies a new Handler bound to the main looper on every call.
 */
package zuper.series.turcas

import android.os.Handler
import android.os.Looper

internal object MainHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
