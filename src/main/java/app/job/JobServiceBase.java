package app.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.job.JobSetting;

/**
 * A JobService run from its JobSetting: each start runs onRunJob, which ends the job with
 * finishJob. When asked to reschedule, the job is scheduled again from the same setting.
 */
public abstract class JobServiceBase extends JobService {
    public final JobSetting setting;

    public JobServiceBase(JobSetting setting) {
        this.setting = setting;
    }

    public abstract void onRunJob(Context context, JobParameters jobParameters);

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        MirrorLogger.debug3(setting.logTag, "onStartJob " + jobParameters.getJobId());
        onRunJob(this, jobParameters);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        MirrorLogger.debug3(setting.logTag, "onStopJob " + jobParameters.getJobId());
        return false;
    }

    public void finishJob(JobParameters jobParameters, boolean reschedule) {
        jobFinished(jobParameters, false);
        if (reschedule) {
            com.xiaomi.mirror.job.JobUtils.setSchedule(this, setting, true);
        }
    }
}
