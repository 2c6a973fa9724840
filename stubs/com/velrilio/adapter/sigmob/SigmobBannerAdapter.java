// Stands in for the Sigmob ad network SDK's banner ad (ad services are not rebuilt): a loaded banner is a view the
// app places; it reports its impression when attached to a window.
package com.velrilio.adapter.sigmob;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.velrilio.sdk.WindMillAdRequest;

public class SigmobBannerAdapter extends SigmobBaseAdapter {

    @Override
    protected void onAdLoaded(Activity activity, WindMillAdRequest request) {
        View banner = new View(activity);
        banner.setBackgroundColor(Color.rgb(0x00, 0x89, 0x7B));
        banner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                callAdShow();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        setBannerView(banner);
        callLoadSuccess();
    }
}
