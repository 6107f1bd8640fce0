// Stand-in for the sign-in SDK, which is not available here. It keeps the current activity and
// logs each call it receives; it signs nobody in.
package com.intlgame.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

public class INTLSDK {
    private static final String TAG = "INTLSDK";

    private static Activity activityCur;

    public static void setActivityCur(Activity activity) {
        activityCur = activity;
        Log.i(TAG, "setActivityCur " + activity.getClass().getSimpleName());
    }

    public static void initialize(Activity activity) {
        Log.i(TAG, "initialize " + activity.getClass().getSimpleName() + " current=" + (activityCur == activity));
    }

    public static void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent.getAction());
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions));
    }
}
