// Stands in for the Sigmob ad network SDK's splash ad (ad services are not rebuilt): show puts the ad's view into the
// container the SDK gives and closes it when its countdown ends.
package com.velrilio.adapter.sigmob;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.velrilio.sdk.ad.AdStrategy;

public class SigmobSplashAdapter extends SigmobBaseAdapter {
    static final long COUNTDOWN_MILLIS = 5000;

    @Override
    protected void showAd(Activity activity, final ViewGroup viewGroup, AdStrategy adStrategy) {
        ready = false;
        final View adView = new View(viewGroup.getContext());
        adView.setBackgroundColor(Color.rgb(0xEF, 0x6C, 0x00));
        viewGroup.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        callAdShow();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewGroup.removeView(adView);
                callAdClosed();
            }
        }, COUNTDOWN_MILLIS);
    }
}
