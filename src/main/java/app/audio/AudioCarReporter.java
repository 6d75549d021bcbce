/*
 * Measures audio startup stages for car terminals and reports them through CarReportUtils.
 * onAudioStart stamps the start and reports the feature. markPrepareEnd and recordRenderStart
 * stamp the middle stages. onAudioRendered turns the three stamps into duration events 2, 3 and 4,
 * then clears them for the next session.
 */
package app.audio;

import app.report.CarReportUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;

/**
 * 车控 音频 相关功能上报
 */
public class AudioCarReporter {
    /**
     * Wall-clock milliseconds. Zero means "not set" for all three stamps, and onAudioRendered
     * relies on that.
     */
    public long startTime;
    public long renderStartTime;
    public long prepareEndTime;

    public void onAudioStart(Terminal terminal) {
        if (terminal == null) {
            return;
        }
        if (!terminal.isCar()) {
            return;
        }
        startTime = System.currentTimeMillis();
        CarReportUtils.reportFunctionEnabled(terminal.getTerminalId(), "audio_start");
    }

    public void onAudioRendered(Terminal terminal) {
        if (terminal == null) {
            return;
        }
        if (!terminal.isCar()) {
            return;
        }
        // Nothing is reported unless every stage was stamped, and in that case the stamps are also
        // kept as they are.
        if (startTime <= 0 || prepareEndTime <= 0 || renderStartTime <= 0) {
            return;
        }
        long prepareTime = prepareEndTime - startTime;
        long now = System.currentTimeMillis();
        long renderTime = now - renderStartTime;
        // This equals renderStartTime minus prepareEndTime. With start 1000, prepare end 1300,
        // render start 1500 and now 1800, prepare is 300, render is 300 and fling is 200.
        long flingTime = now - prepareEndTime - renderTime;
        MirrorLogger.debug3("AudioCarReporter",
                "renderTime: " + renderTime
                        + ", total:" + (System.currentTimeMillis() - startTime)
                        + ", prepareTime:" + prepareTime);
        CarReportUtils.reportDurationEvent(terminal.getTerminalId(), prepareTime, 2);
        CarReportUtils.reportDurationEvent(terminal.getTerminalId(), renderTime, 3);
        CarReportUtils.reportDurationEvent(terminal.getTerminalId(), flingTime, 4);

        startTime = 0;
        prepareEndTime = 0;
        renderStartTime = 0;
    }

    public void markPrepareEnd() {
        this.prepareEndTime = System.currentTimeMillis();
    }

    public void recordRenderStart(long now) {
        // Only the first render start of a session is kept; later calls are ignored until
        // onAudioRendered clears it.
        if (0 == renderStartTime) {
            this.renderStartTime = now;
        }
    }
}
