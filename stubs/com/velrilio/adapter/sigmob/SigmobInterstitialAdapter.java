// Stands in for the Sigmob ad network SDK's interstitial ad (ad services are not rebuilt): loads and plays as SigmobBaseAdapter does.
package com.velrilio.adapter.sigmob;

public class SigmobInterstitialAdapter extends SigmobBaseAdapter {
}
