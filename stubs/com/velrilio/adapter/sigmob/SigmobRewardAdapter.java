// Stands in for the Sigmob ad network SDK's reward video ad (ad services are not rebuilt): loads and plays as SigmobBaseAdapter does.
package com.velrilio.adapter.sigmob;

public class SigmobRewardAdapter extends SigmobBaseAdapter {
}
