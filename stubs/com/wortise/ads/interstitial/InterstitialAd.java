// Stand-in for the Wortise ads SDK: an interstitial is available after loadAd with a non-blank unit
// id, and shows as a plain full-screen placeholder that reads as an ad.
package com.wortise.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {
    private final Context context;
    private final String adUnitId;
    private boolean available;

    public InterstitialAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        available = adUnitId != null && !adUnitId.trim().isEmpty();
    }

    public boolean isAvailable() {
        return available;
    }

    public void showAd(Activity activity) {
        if (!available) return;
        available = false;
        TextView view = new TextView(activity);
        view.setText("Anuncio");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.rgb(255, 213, 79));
        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        view.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    public void destroy() {
        available = false;
    }
}
