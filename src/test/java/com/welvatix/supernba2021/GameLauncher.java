/*
 * Drives the app once under Robolectric and logs what happens, without asserting anything. It
 * covers MainActivity's startup and its first permission request, and the display-mode helper fed
 * the id it finds for 120 Hz. It also covers the static permission check and one start of the
 * wake-up job.
 */
package com.welvatix.supernba2021;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobParameters;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Starts the game on its host here, Robolectric: the activity's lifecycle, the calls the engine's
 * scripts make, and one run of the wake-up job. Run it with: mvn test -Dtest=GameLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
    private static final String TAG = "GameLauncher";

    @Test
    public void start() {
        // Sends Robolectric's captured log output to standard output, so each Log.i call below
        // shows up in the test run.
        ShadowLog.stream = System.out;

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        Log.i(TAG, "asked for " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // The id found for 120 Hz is passed straight on, so a -1 result from the lookup is what
        // gets applied.
        int modeId = AndroidJavaHelper.getModeIdByRefreshRate(activity, 120f);
        Log.i(TAG, "getModeIdByRefreshRate(120) = " + modeId);
        AndroidJavaHelper.setPreferredDisplayMode(activity, modeId);
        // The preferred mode is applied only once queued main-thread work runs, so the looper is
        // idled before the attribute is read.
        ShadowLooper.idleMainLooper();
        Log.i(TAG, "preferredDisplayModeId = " + activity.getWindow().getAttributes().preferredDisplayModeId);
        Log.i(TAG, "getMaxSupportedRefreshRate() = " + AndroidJavaHelper.getMaxSupportedRefreshRate(activity));
        Log.i(TAG, "checkPermission(INTERNET) = " + MainActivity.checkPermission(Manifest.permission.INTERNET));

        WakeupJobService service = Robolectric.setupService(WakeupJobService.class);
        // No scheduler runs here, so the parameters are built directly with job id 1, empty extras
        // and null or false for the rest.
        JobParameters job = new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null);
        Log.i(TAG, "onStartJob = " + service.onStartJob(job));
    }
}
