/*
 * Job service whose jobs only log a start or stop message; each started job is marked finished at
 * once without rescheduling.
 */
package com.welvatix.supernba2021;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class WakeupJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("JobScheduler", "start job wakeup");

        jobFinished(jobParameters, false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d("JobScheduler", "stop job wakeup");

        return false;
    }
}
