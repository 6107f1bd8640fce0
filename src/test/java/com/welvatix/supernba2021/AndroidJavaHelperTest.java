/*
 * Checks, under Robolectric, how AndroidJavaHelper picks a display mode for a refresh rate,
 * applies a preferred mode to the window, and reports the highest supported rate. Each test first
 * installs a set of modes on the default display. It then builds an activity that sees them and
 * asserts on the ids, rates and window attributes the helper returns or sets.
 */
package com.welvatix.supernba2021;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidJavaHelperTest {

    /**
     * The modes must be set before the activity is built, so that its display reports them;
     * setup() takes the activity through create, start and resume.
     */
    private static Activity activityWithModes(Display.Mode... modes) {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every mode gets the same 1080x2400 size, so only the id and the rate differ between modes.
     */
    private static Display.Mode mode(int id, float refreshRate) {
        return new Display.Mode(id, 1080, 2400, refreshRate);
    }

    @Test
    public void modeIdPrefersClosestAtOrAboveThenNearestBelow() {
        Activity activity = activityWithModes(mode(1, 60f), mode(2, 90f), mode(3, 120f));

        // At 100 Hz, 90 is below and 120 is the closest rate at or above, so id 3 is expected. At
        // 144 Hz no rate is at or above, so the nearest below, 120, gives id 3 again.
        assertEquals(3, AndroidJavaHelper.getModeIdByRefreshRate(activity, 100f));
        assertEquals(2, AndroidJavaHelper.getModeIdByRefreshRate(activity, 90f));
        assertEquals(3, AndroidJavaHelper.getModeIdByRefreshRate(activity, 144f));
    }

    @Test
    public void modeIdKeepsFirstOfTwoModesWithTheSameRate() {
        // Modes 4 and 5 share 120 Hz but differ in size; the expected id 4 shows that the earlier
        // one in the list wins.
        Activity activity = activityWithModes(mode(1, 60f), mode(4, 120f), new Display.Mode(5, 1440, 3200, 120f));

        assertEquals(4, AndroidJavaHelper.getModeIdByRefreshRate(activity, 120f));
    }

    @Test
    public void modeIdIsMinusOneWithNoModesOrOnFailure() {
        Activity activity = activityWithModes();

        assertEquals(-1, AndroidJavaHelper.getModeIdByRefreshRate(activity, 60f));
        // A null activity is expected to give -1 rather than throw.
        assertEquals(-1, AndroidJavaHelper.getModeIdByRefreshRate(null, 60f));
    }

    @Test
    public void preferredModeIsAppliedOnTheUiThread() throws InterruptedException {
        Activity activity = activityWithModes(mode(1, 60f), mode(3, 120f));

        // The call runs on a separate thread and the main looper has not been idled yet, so the
        // attribute still holds its default 0 after the join.
        Thread engine = new Thread(() -> AndroidJavaHelper.setPreferredDisplayMode(activity, 3));
        engine.start();
        engine.join();
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);

        // Running the main looper's queued work is what applies mode 3 to the window.
        ShadowLooper.idleMainLooper();
        assertEquals(3, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void maxRefreshRateIsHighestModeWithSixtyFloor() {
        assertEquals(120f, AndroidJavaHelper.getMaxSupportedRefreshRate(activityWithModes(mode(1, 60f), mode(3, 120f))), 0f);
        // Modes of 30 and 50 Hz still report 60, as does a null activity, so 60 is the lowest
        // value expected here.
        assertEquals(60f, AndroidJavaHelper.getMaxSupportedRefreshRate(activityWithModes(mode(1, 30f), mode(2, 50f))), 0f);
        assertEquals(60f, AndroidJavaHelper.getMaxSupportedRefreshRate(null), 0f);
    }
}
