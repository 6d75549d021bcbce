/*
 * Schedules a one-off JobScheduler job described by a JobSetting. Unless a reset is forced, it
 * first checks whether a job with the same id from the com.xiaomi.mirror package is already
 * pending, and if so keeps that job. setSchedule gets the system scheduler, optionally scans the
 * pending jobs, then builds a JobInfo from the setting's latency and deadline and submits it.
 * Exceptions are caught and logged, so callers never see them.
 */
package com.xiaomi.mirror.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.xiaomi.mirror.Logs;

import java.util.List;

public class JobUtils {
    public static final String TAG = "JobUtils";

    public static final int JOB_ID_KEEPALIVE = 73845;

    public static JobScheduler getJobScheduler(Context context) {
        // getSystemService can return null, which setSchedule checks before use.
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public static void setSchedule(Context context, JobSetting setting, boolean forceResetJob) {
        Logs.d(TAG, "setSchedule setting=" + setting + ", forceResetJob=" + forceResetJob);
        try {
            JobScheduler jobScheduler = JobUtils.getJobScheduler(context);
            if (jobScheduler == null) {
                Logs.e(TAG, "setSchedule jobScheduler is null");
                return;
            }

            // When forceResetJob is true the scan is skipped, and schedule() replaces any pending
            // job that has the same id.
            if (!forceResetJob) {
                List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();
                for (JobInfo info : pendingJobs) {
                    // A match needs both the package and the id. The first match returns without
                    // rescheduling, so the pending job keeps its original latency and deadline.
                    if (info != null && info.getService().getPackageName().equals("com.xiaomi.mirror")
                            && info.getId() == setting.jobId) {
                        // Same job is already pending; keep it
                        Logs.d(TAG, "setSchedule(): ignore info:" + info);
                        return;
                    }
                }
            }
            ComponentName componentName = new ComponentName(context, setting.clazz);
            JobInfo.Builder builder = new JobInfo.Builder(setting.jobId, componentName);
            // No other constraints are set, so the job becomes runnable after latency ms and is
            // forced to run by deadline ms.
            JobInfo info = builder.setMinimumLatency(setting.latency)
                    .setOverrideDeadline(setting.deadline)
                    .build();
            if (info != null) {
                // The result, RESULT_SUCCESS or RESULT_FAILURE, is only logged and is not acted
                // on.
                int result = jobScheduler.schedule(info);
                Logs.d(TAG, "setSchedule(): result:" + result
                        + ", jobInfo:" + info
                        + ", getBackoffPolicy:" + info.getBackoffPolicy()
                        + ", getMinLatencyMillis:" + info.getMinLatencyMillis()
                        + ", isPeriodic:" + info.isPeriodic()
                        + ", getIntervalMillis:" + info.getIntervalMillis()
                        + ", getMaxExecutionDelayMillis:" + info.getMaxExecutionDelayMillis()
                        + ", isRequireDeviceIdle:" + info.isRequireDeviceIdle()
                        + ", setRequiresCharging:" + info.isRequireCharging()
                );
            } else {
                Logs.e(TAG, "job info is null");
            }
        }  catch(Exception e) {
            // Any exception from the query, the ComponentName, the builder or the schedule call
            // ends here.
            Logs.e(TAG, "setSchedule", e);
        }
    }
}
