// Compile-only stand-in for the data-transport library's job service, named by CallbackTask; this app never schedules it.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobInfoSchedulerService extends JobService
{
    public static int d;

    @Override
    public boolean onStartJob(JobParameters params)
    {
        // The job ends at once with no work, where the library's service starts an upload for the
        // job and returns true.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
