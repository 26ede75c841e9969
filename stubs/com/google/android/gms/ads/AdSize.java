// Stand-in for Google Mobile Ads (play-services-ads, not served here): no ad network is reached
// and no ad ever loads.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50, "BANNER");

    private boolean fluid;
    private int fluidHeight;

    public AdSize(int width, int height) {
    }

    AdSize(int width, int height, String name) {
    }

    void zzc(boolean fluid) {
        this.fluid = fluid;
    }

    void zzr(int height) {
        fluidHeight = height;
    }

    boolean zzds() {
        return fluid;
    }

    boolean zzdt() {
        return fluid && fluidHeight > 0;
    }

    int zzdu() {
        return fluidHeight;
    }
}
