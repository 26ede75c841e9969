// Stand-in for the Facebook Audience Network SDK: the served SDK loads a dex file at run time, which
// the JVM cannot run.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdIconView extends View {

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
