// Stand-in for the Wortise ads SDK: there is no consent form to show here.
package com.wortise.ads.consent;

import android.app.Activity;

public final class ConsentManager {
    private ConsentManager() {}

    public static boolean requestIfRequired(Activity activity) {
        return false;
    }
}
