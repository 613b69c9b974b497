// Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads (play-services-ads), which
// no package registry serves here. It has only the call SplashScreen makes; no ads are shown.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Starts nothing: there is no ads service behind this stand-in.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
