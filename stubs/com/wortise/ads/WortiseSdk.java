// Stand-in for the Wortise ads SDK (com.wortise.ads), which no registry here serves: it only lets
// the app's ad code run. No ad network is reached.
package com.wortise.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WortiseSdk {
    private WortiseSdk() {}

    /** Calls back on the main thread, as the SDK does once it is ready. */
    public static void initialize(Context context, String appKey, Runnable onInitialized) {
        if (onInitialized != null) {
            new Handler(Looper.getMainLooper()).post(onInitialized);
        }
    }
}
