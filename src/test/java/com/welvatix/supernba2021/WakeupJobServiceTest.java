/*
 * Checks that WakeupJobService is declared with the job-binding permission and that a job ends as
 * soon as it starts, with no reschedule and no retry when stopped.
 */
package com.welvatix.supernba2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeupJobServiceTest {

    @Test
    public void jobFinishesAtOnceWithoutRescheduleOrRetry() throws PackageManager.NameNotFoundException {
        WakeupJobService service = Robolectric.setupService(WakeupJobService.class);
        // Reads the permission from the service's manifest entry through the package manager.
        assertEquals("android.permission.BIND_JOB_SERVICE",
                service.getPackageManager().getServiceInfo(new ComponentName(service, WakeupJobService.class), 0).permission);
        JobParameters job = new JobParameters(null, null, 1, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null);

        // A false return from onStartJob means no work carries on after it returns; the shadow
        // shows that jobFinished was called with reschedule set to false.
        assertFalse(service.onStartJob(job));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        // A false return from onStopJob tells the scheduler not to retry the job.
        assertFalse(service.onStopJob(job));
    }
}
