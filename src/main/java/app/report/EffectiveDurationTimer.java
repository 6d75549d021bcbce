/*
 * Sums active time in milliseconds across start, pause and resume calls, keeps it apart from extra
 * time added by callers, and passes both totals to MiReportUtils.reportLagDetail. start zeroes
 * both totals, and pause adds the time since the last start or resume. reportAndReset adds the
 * running segment when the timer is not paused, reports, then zeroes the totals but leaves
 * startTime unchanged.
 */
package app.report;

import com.xiaomi.mirror.MirrorLogger;

/**
 * 有效时长计时器
 */
public class EffectiveDurationTimer {
    // 额外时长
    public long extraDuration;
    // 有效时长
    public long effectiveDuration;
    // 开始时间点
    public long startTime;
    //计时器状态
    public boolean running = true;

    public void addExtraDuration(long timeDuration) {
        extraDuration += timeDuration;
    }

    public void reset() {
    }

    /**
     * 暂停计时器
     */
    public void pause() {
        running = false;
        effectiveDuration += System.currentTimeMillis() - startTime;
    }

    /**
     * 恢复计时器
     */
    public void resume() {
        running = true;
        startTime = System.currentTimeMillis();
    }

    /**
     * 计时器开始
     */
    public void start() {
        MirrorLogger.debug3("EffectiveDurationManager", "setSinkStart");
        //初始化时间
        startTime = System.currentTimeMillis();
        running = true;
        effectiveDuration = 0;
        extraDuration = 0;
    }

    /**
     * 上报信息并清空有效时间
     */
    public void reportAndReset(String key, boolean isConnected, String diffClientType, long queueLength){
        if(running) {
            effectiveDuration += System.currentTimeMillis() - startTime;
        }
        MiReportUtils.reportLagDetail( key,extraDuration,effectiveDuration, isConnected,  diffClientType,  queueLength);
        effectiveDuration = 0;
        extraDuration = 0;
    }
}
