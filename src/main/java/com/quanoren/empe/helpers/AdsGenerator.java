/*
 * Creates a standard-size banner ad view with a fixed ad unit id, adds it to the given container
 * and starts loading it with a default request. Each call adds another banner.
 */
package com.quanoren.empe.helpers;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdsGenerator {

    public static void generateAd(Activity activity, LinearLayout container) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
