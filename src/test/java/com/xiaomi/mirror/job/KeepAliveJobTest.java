/*
 * Calls Mirror.init(true) on the Robolectric application and reads back the JobScheduler's pending
 * jobs, expecting exactly one. That job must have the checked id, run KeepAliveJobService, and sit
 * in a window of one to two hours.
 */
package com.xiaomi.mirror.job;

import static org.junit.Assert.assertEquals;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import com.xiaomi.mirror.Mirror;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Init schedules the keep-alive job in a one-to-two-hour window. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveJobTest {

    @Test
    public void initSchedulesKeepAlive() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        assertEquals(1, pending.size());
        JobInfo job = pending.get(0);
        assertEquals(73845, job.getId());
        assertEquals(KeepAliveJobService.class.getName(), job.getService().getClassName());
        // 3600000 ms is one hour and 7200000 ms is two hours, the two ends of the window.
        assertEquals(3600000L, job.getMinLatencyMillis());
        assertEquals(7200000L, job.getMaxExecutionDelayMillis());
    }
}
