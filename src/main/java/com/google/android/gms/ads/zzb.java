/*
 * Static helpers that construct AdSize objects and forward three queries to an AdSize's own
 * methods. The class holds no state.
 */
package com.google.android.gms.ads;

import com.google.android.gms.common.util.VisibleForTesting;

@VisibleForTesting
public final class zzb {

    public static AdSize zza(int width, int height, String adSizeString) {
        return new AdSize(width, height, adSizeString);
    }

    public static AdSize zza(int width, int height) {
        // Unlike the three-argument form, this size also gets zzc(true) and zzr with its own
        // height before it is returned.
        AdSize adSize = new AdSize(width, height);
        adSize.zzc(true);
        adSize.zzr(height);
        return adSize;
    }

    public static boolean zza(AdSize adSize) {
        return adSize.zzds();
    }

    public static boolean zzb(AdSize adSize) {
        return adSize.zzdt();
    }

    public static int zzc(AdSize adSize) {
        return adSize.zzdu();
    }
}
