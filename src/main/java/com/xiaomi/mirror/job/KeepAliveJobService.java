/*
 * Job service whose run finishes straight away and does no work of its own. Its config gives job
 * id 73845, a latency of 3600000 ms (one hour) and a deadline of 7200000 ms (two hours).
 */
package com.xiaomi.mirror.job;

import android.app.job.JobParameters;
import android.content.Context;

import app.job.JobServiceBase;

public class KeepAliveJobService extends JobServiceBase {

    public KeepAliveJobService() {
        super(createConfig());
    }

    /**
     * Static so the constructor can hand the config to super before the instance exists.
     */
    public static JobSetting createConfig() {
        JobSetting jobConfig = new JobSetting();
        jobConfig.clazz = KeepAliveJobService.class; 
        jobConfig.jobId = 73845;
        jobConfig.latency = 3600000L;
        jobConfig.deadline = 7200000L;
        jobConfig.logTag = "KeepAliveJobService";

        return jobConfig;
    }


    @Override
    public void onRunJob(Context context, JobParameters jobParameters) {
        finishJob(jobParameters, true);
    }

}
