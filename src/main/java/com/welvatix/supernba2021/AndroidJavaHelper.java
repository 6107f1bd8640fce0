/*
 * Static helpers for the display refresh rate of an activity's default display. They read its
 * supported modes to pick a mode id or the highest rate, and apply a chosen mode id to the
 * activity's window. A typical caller passes the id from the mode lookup to the setter.
 */
package com.welvatix.supernba2021;

import android.app.Activity;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class AndroidJavaHelper {
    /**
     * Prefers the lowest mode at or above the target and falls back to the nearest mode below it.
     * It returns -1 if there are no modes or the lookup throws. For modes of 60, 90 and 120 Hz and
     * a target of 100, it picks 120 (20 above). With only 60 and 90, it picks 90 (10 below).
     */
    public static int getModeIdByRefreshRate(Activity activity, float targetRefreshRate) {
        int modeId = -1;
        int closestAbove = -1;
        int closestBelow = -1;
        float minDifferenceAbove = Float.MAX_VALUE;
        float minDifferenceBelow = Float.MAX_VALUE;

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode[] modes = display.getSupportedModes();

            for (Display.Mode mode : modes) {
                float modeRefreshRate = mode.getRefreshRate();
                float difference = modeRefreshRate - targetRefreshRate;

                // The strict less-than means that when two modes have the same rate, the first one
                // listed wins.
                if (difference >= 0 && difference < minDifferenceAbove) {
                    minDifferenceAbove = difference;
                    closestAbove = mode.getModeId();
                } else if (difference < 0 && Math.abs(difference) < minDifferenceBelow) {
                    minDifferenceBelow = Math.abs(difference);
                    closestBelow = mode.getModeId();
                }
            }

            modeId = closestAbove != -1 ? closestAbove : closestBelow;

            return modeId;
        } catch (Exception e) {
            e.printStackTrace();
            return modeId;
        }

    }

    public static void setPreferredDisplayMode(final Activity activity, final int modeId) {
        try {
            // The window attributes are changed on the UI thread. Errors there are only logged,
            // because they happen after this method has already returned.
            activity.runOnUiThread(() -> {
                try {
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams params = window.getAttributes();
    
                    params.preferredDisplayModeId = modeId;
                    // The edited params take effect only once they are written back through
                    // setAttributes.
                    window.setAttributes(params);
                } catch (Exception e) {
                    Log.e("setPreferredDisplayMode", "Failed to set display mode", e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static float getMaxSupportedRefreshRate(Activity activity) {
        // The result is never below 60, even when every mode is slower or the lookup throws.
        float maxRefreshRate = 60.0f; // 默认最小值

        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode[] modes = display.getSupportedModes();

            for (Display.Mode mode : modes) {
                float refreshRate = mode.getRefreshRate();
                if (refreshRate > maxRefreshRate) {
                    maxRefreshRate = refreshRate;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return maxRefreshRate;
    }
}
