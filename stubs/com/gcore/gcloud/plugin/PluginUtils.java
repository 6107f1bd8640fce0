// Stand-in for the game-services SDK's native library loader, which is not available here. It
// tries the library and logs one that is missing instead of throwing.
package com.gcore.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    private static final String TAG = "PluginUtils";

    public static void loadLibrary(String libName) {
        try {
            System.loadLibrary(libName);
            Log.i(TAG, "loaded " + libName);
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "missing native library " + libName);
        }
    }
}
