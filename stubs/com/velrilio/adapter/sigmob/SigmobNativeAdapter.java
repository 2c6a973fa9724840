// Stands in for the Sigmob ad network SDK's native ads (ad services are not rebuilt): a load returns the request's
// ad count of native ads; each one, rendered into the app's view, reports its impression.
package com.velrilio.adapter.sigmob;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrilio.sdk.WindMillAdRequest;
import com.velrilio.sdk.natives.WMNativeAdData;

import java.util.ArrayList;
import java.util.List;

public class SigmobNativeAdapter extends SigmobBaseAdapter {

    @Override
    protected void onAdLoaded(Activity activity, WindMillAdRequest request) {
        List<WMNativeAdData> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, request.getAdCount()); i++) {
            ads.add(new NativeAd("ad " + (i + 1) + " of " + request.getPlacementId()));
        }
        callNativeLoadSuccess(ads);
    }

    public class NativeAd extends WMNativeAdData {
        private final String title;

        NativeAd(String title) {
            this.title = title;
        }

        /**
         * Puts the ad's title into the app's view and reports the impression
         */
        public void render(ViewGroup container) {
            TextView view = new TextView(container.getContext());
            view.setText(title);
            container.addView(view);
            callNativeAdShow(this);
        }
    }
}
