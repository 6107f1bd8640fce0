// Stand-in for the game-services SDK's lifecycle dispatcher, which is not available here. The
// observers it is given belong to SDKs that are not here either, so it keeps their names and logs
// each lifecycle call it receives.
package com.gcore.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";

    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    private final Set<String> observers = new LinkedHashSet<>();

    public void addObserverByName(String className) {
        observers.add(className);
        Log.i(TAG, "addObserverByName " + className);
    }

    private void dispatch(String event) {
        Log.i(TAG, event + " -> " + observers);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        dispatch("onCreate " + activity.getClass().getSimpleName());
    }

    public void onStart() {
        dispatch("onStart");
    }

    public void onResume() {
        dispatch("onResume");
    }

    public void onPause() {
        dispatch("onPause");
    }

    public void onStop() {
        dispatch("onStop");
    }

    public void onDestroy() {
        dispatch("onDestroy");
    }

    public void onRestart() {
        dispatch("onRestart");
    }

    public void onNewIntent(Intent intent) {
        dispatch("onNewIntent " + intent.getAction());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatch("onActivityResult " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatch("onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions));
    }
}
