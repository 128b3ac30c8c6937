package com.cymeto.gps_dispatch.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.cymeto.gps_dispatch.L;

/**任务执行时启动GpsAcceptService的JobService*/
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {

    /**
     * The job is finished once the service is started, so false is returned; null params also
     * yield false, without starting the service.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if (params == null){
            return false;
        }else {
            L.i("MyJobService","MyJobService onStartJob");
            // From Android O the started service must call startForeground soon after, or the
            // system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(),GpsAcceptService.class));
            } else {
                startService(new Intent(getApplicationContext(),GpsAcceptService.class));
            }
            return false;
        }
    }

    /**
     * Returning false asks the scheduler not to reschedule the job after it is stopped.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        L.i("MyJobService","MyJobService onStopJob");
        return false;
    }
}
