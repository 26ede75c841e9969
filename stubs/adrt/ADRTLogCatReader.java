// Stand-in for the log hook of the IDE the app was written in (a host program): it would send the
// app's log to that IDE. Nothing receives it here, so it does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String ide) {
    }
}
