// Stand-in for the Facebook Audience Network SDK: the served SDK loads a dex file at run time, which
// the JVM cannot run.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdOptionsView extends View {

    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
