// Stand-in for the Facebook SDK: its install-tracking service can't be had here.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        // Only logs, where the SDK's sdkInitialize sets the SDK up.
        Log.i("FacebookSdk", "initialized for " + context.getPackageName());
    }
}
