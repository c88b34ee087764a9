// Stand-in for the Wortise ads SDK: a banner is a plain placeholder that reads as an ad. It loads
// for a non-blank unit id and fails otherwise, reporting on the main thread.
package com.wortise.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.wortise.ads.AdError;
import com.wortise.ads.AdSize;

public class BannerAd extends TextView {
    public interface Listener {
        void onBannerLoaded(BannerAd ad);

        void onBannerFailedToLoad(BannerAd ad, AdError error);

        void onBannerClicked(BannerAd ad);

        void onBannerImpression(BannerAd ad);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize = AdSize.HEIGHT_50;
    private Listener listener;
    private boolean destroyed;

    public BannerAd(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 213, 79));
        setTextColor(Color.BLACK);
        setOnClickListener(v -> {
            if (listener != null) listener.onBannerClicked(this);
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        setMinHeight(Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(() -> {
            if (destroyed) return;
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (listener != null) listener.onBannerFailedToLoad(this, new AdError("Sin unidad de anuncio"));
                return;
            }
            setText("Anuncio");
            if (listener != null) {
                listener.onBannerLoaded(this);
                listener.onBannerImpression(this);
            }
        });
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        setText("");
    }
}
