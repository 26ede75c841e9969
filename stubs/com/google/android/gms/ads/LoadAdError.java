// Stand-in for Google Mobile Ads (play-services-ads, not served here): no ad network is reached
// and no ad ever loads.
package com.google.android.gms.ads;

public class LoadAdError {
}
