/*
 * Holds what JobUtils.setSchedule needs to build a one-off job: the service class, the job id, and
 * the minimum latency and override deadline in milliseconds.
 */
package com.xiaomi.mirror.job;

public class JobSetting {
    public Class<?> clazz;
    public int jobId;
    public long latency;
    public long deadline;
    public String logTag;

    @Override
    public String toString() {
        return "JobSetting{" +
                "clazz=" + clazz +
                ", jobId=" + jobId +
                ", latency=" + latency +
                ", deadline=" + deadline +
                ", logTag='" + logTag + '\'' +
                '}';
    }
}
