/*
 * Records a launch flow as a sequence of stages and reports each step through MiReportUtils, with
 * the time since the flow started and a session id. startPoint, moveToStep and finishPoint queue
 * their work on one single-thread executor, so the state changes they make run one at a time in
 * call order. Each sub-state id maps to a parent stage. A move is accepted only if that stage is
 * the current one or the next entry in allowedSteps; otherwise a failure report is sent and the
 * state is kept. reset clears the session, and the empty pageName it leaves makes later moves
 * no-ops until the next startPoint.
 */
package tracking2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.mirror.util.RandomUtils;
import app.report.MiReportUtils;

/**
 * 打点事件统计类
 */
public class PointTracker {
    /**
     * Queued tracking work runs on this one thread in submission order. The public methods that
     * are not queued (doMoveToStep, advanceStep, reportStat) skip this ordering when called
     * directly.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final PointTracker INSTANCE = new PointTracker();
    /**
     * Holds a stage id from allowedSteps (0, 1, 2, 4 or 8), not an index into it.
     */
    public int currentStep;
    // 仅初始化，由场景决定
    public static int[] allowedSteps = {0, 1, 2, 4, 8};

    public int sceneId;
    public String pageName;

    // 每一个步骤要上报的时间都是总流程的时间
    public long startMillis = 0;
    /**
     * Zero means no flow is running. startPoint treats a non-zero value as an unfinished previous
     * flow.
     */
    public long sessionId;

    public PointTracker() {
        reset();
    }

    public static PointTracker getInstance() {
        return INSTANCE;
    }

    // 结束一个流程
    public void finishPoint(String stat) {
        // The report uses the state before reset and runs after any earlier queued move.
        executor.submit(() -> {
            reportStat(stat, "");
            reset();
        });
    }

    // 切换事件步骤
    public final boolean advanceStep(int targetSubState, String stat, String failReason) {
        // Unmapped sub-states give stage 0 and leave currentStep unchanged, but the stat is still
        // reported. The method always returns true.
        int subStateStep = SubStateIds.getParentStage(targetSubState);
        if (subStateStep != this.currentStep && subStateStep != 0) {
            this.currentStep = subStateStep;
        }
        reportStat(stat, failReason);
        // 到达 MIPLAY_CREATED 后结束本次流程
        if (this.currentStep == 4 && targetSubState == 64) {
            reset();
        }
        return true;
    }

    /**
     * Returns -1 for ids that are not in the current allowedSteps.
     */
    public final int indexOfStep(int stepId) {
        for (int i = 0; i < allowedSteps.length; i++) {
            if (allowedSteps[i] == stepId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In the default scene, stage 1 (index 1) to stage 2 (index 2) passes and 1 to 4 fails. With
     * the scene-111 array {0,1,4,8}, 1 to 4 passes, and any move to 2 fails because its index is
     * -1.
     */
    public final boolean isNextStep(int targetStep) {
        if (targetStep == this.currentStep) {
            return true;
        } else {
            int currentIndex = indexOfStep(currentStep);
            int targetIndex = indexOfStep(targetStep);
            return targetIndex == currentIndex + 1;
        }
    }

    public final void reportFailure(String failReason) {
        // Sends a fixed status label instead of a caller-supplied stat. startPoint calls it before
        // reset, so the failure carries the previous flow's scene, page and session.
        MiReportUtils.reportLaunch(this.pageName, "成功", this.sceneId, "状态异常", System.currentTimeMillis() - this.startMillis, failReason, sessionId);
    }

    public void reportSuccess(String stat, String failReason) {
        reportStat(stat, failReason);
    }

    public final void reportStat(String stat, String failReason) {
        // Elapsed time is measured from startMillis. After reset startMillis is 0, so a report
        // made then carries the raw current time.
        MiReportUtils.reportLaunch(this.pageName, "成功", this.sceneId, stat, System.currentTimeMillis() - this.startMillis, failReason, sessionId);
    }

    /**
     * Does not touch allowedSteps; only startPoint replaces it.
     */
    public final void reset() {
        this.currentStep = 0;
        this.startMillis = 0;
        this.sceneId = 0;
        this.sessionId = 0;
        this.pageName = "";
    }

    // 开始打点流程
    public void startPoint(String pageName, int sceneId) {
        executor.submit(() -> {
            boolean isPre = false;
            // A non-zero session here means the previous flow never reached finishPoint,
            // MIPLAY_CREATED or a move with keepAlive false.
            if (this.sessionId != 0) {
                reportFailure("上次打点没有结束" + this.sceneId);
                isPre = true;
            }
            reset();
            this.sceneId = sceneId;
            this.pageName = pageName;
            this.startMillis = System.currentTimeMillis();
            this.sessionId = RandomUtils.nextRandomLong();
            // 场景 111 跳过 LYRA_CONNECT 步骤
            if (sceneId == 111){
                // allowedSteps is static, so this choice applies to every instance until the next
                // startPoint.
                allowedSteps = new int[]{0, 1, 4, 8};
            } else {
                allowedSteps = new int[]{0, 1, 2, 4, 8};
            }
            String reason = "";
            if (isPre) {
                reason = "此次是被抢占的开始事件";
            }
            // Sub-state 1 maps to stage 1, the entry right after stage 0, so this first move
            // passes the check after reset. keepAlive true keeps the new session open.
            doMoveToStep(1, "动作发起", true, reason);
        });
    }

    // 正常事件切换
    public void moveToStep(int subStateStep, String stat, boolean keepAlive, String failReason) {
        // With keepAlive false the flow is reset right after this step is reported.
        executor.submit(() -> {
            doMoveToStep(subStateStep, stat, keepAlive, failReason);
        });
    }

    public final void doMoveToStep(int subStateStep, String stat, boolean keepAlive, String failReason) {
        // An empty pageName means no flow has started since the last reset, so the move is dropped
        // without any report.
        if (!TextUtils.isEmpty(pageName)) {
            int parentStage = SubStateIds.getParentStage(subStateStep);
            // An illegal transition is reported with step and sub-state names and returns before
            // advanceStep, leaving currentStep and the session unchanged and ignoring keepAlive.
            if ((!isNextStep(parentStage))) {
                reportFailure("非法步骤转换: 当前步骤=" + StepNames.getStepName(this.currentStep)
                        + ", 要求步骤=" + StepNames.getStepName(parentStage)
                        + ", 当前的小步=" + SubStateIds.getSubStateName(subStateStep)
                        + ", stage =" + stat
                        + ", failReason " + failReason);
                return;
            }
            advanceStep(subStateStep, stat, failReason);
            if (!keepAlive) {
                reset();
            }
        }
    }

    /**
     * Turns stage ids into names for failure messages; unknown ids read as UNKNOWN_STEP. The keys
     * are boxed Integers, so int lookups find them.
     */
    public abstract static class StepNames {
        public static final Map names = new HashMap();
        static {
            names.put(0, "NONE");
            names.put(1, "MIRROR");
            names.put(2, "LYRA_CONNECT");
            names.put(4, "MIPLAY_CONNECT");
            names.put(8, "SUCCESS");
        }

        public static String getStepName(int stepId) {
            return (String) names.getOrDefault(stepId, "UNKNOWN_STEP");
        }
    }

    public abstract static class SubStateIds {
        public static final Map parentStage = new HashMap();

        static {
            // 根步骤
            parentStage.put(1, 1);

            // 子步骤
            parentStage.put(2, 1);
            // Sub-states 4, 8 and 16 belong to stage 2, and 32 and 64 to stage 4. For example,
            // moving to sub-state 8 from stage 1 advances the flow to stage 2.
            parentStage.put(4, 2);
            parentStage.put(8, 2);
            parentStage.put(16, 2);
            parentStage.put(32, 4);
            parentStage.put(64, 4);
        }

        public static final Map names = new HashMap();

        static {
            names.put(1, "ENTRY_CLICK");
            names.put(2, "INFLATE_SINK");
            names.put(4, "CHANNEL_CREATE");
            names.put(8, "CHANNEL_CREATED");
            names.put(16, "CHANNEL_EXIST");
            names.put(32, "MIPLAY_CREATE");
            names.put(64, "MIPLAY_CREATED");
        }

        /**
         * Returns 0 for unmapped sub-states. Once a flow is past stage 0, doMoveToStep rejects
         * that 0 as a non-next step.
         */
        public static int getParentStage(int targetSubState) {
            return (int) parentStage.getOrDefault(targetSubState, 0);
        }

        public static String getSubStateName(int targetSubState) {
            return (String) names.getOrDefault(targetSubState, "UNKNOWN_SUBSTATE");
        }
    }
}
