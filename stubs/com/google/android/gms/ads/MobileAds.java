/*
 * Stand-in for the Mobile Ads SDK (not served by the registry). No ad network is reached: ads
 * load at once and, when shown, open, grant their reward and close.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Nothing to set up: there is no ad network here. */
    public static void initialize(Context context, String applicationId) {
    }
}
