// Stand-in for the ad SDK's banner view, an ad service that is not rebuilt here. It fetches
// nothing: a load answers later on the main looper, and succeeds only while the device has an
// active network; the loaded banner is a plain "Close" button that closes it as a player would.
package com.anythink.banner.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATBannerView extends FrameLayout {
    private ATBannerListener listener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager connectivity = getContext().getSystemService(ConnectivityManager.class);
            if (connectivity.getActiveNetworkInfo() == null) {
                listener.onBannerFailed(new AdError("-1", "no active network"));
                return;
            }
            Button close = new Button(getContext());
            close.setText("Close");
            close.setOnClickListener(v -> listener.onBannerClose(new ATAdInfo()));
            addView(close);
            listener.onBannerLoaded();
            listener.onBannerShow(new ATAdInfo());
        });
    }
}
