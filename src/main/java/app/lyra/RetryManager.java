/*
 * Tracks which devices have a reconnect retry in flight, and through retry starts at most one per
 * device using RetryHelper. retry checks the shared set and calls startRetry. startRetry marks the
 * device and schedules attempts that reconnect from the pad or phone side via ConnectHelper. The
 * condition passed to RetryHelper tests that the device still has no channel, and the finish
 * callback clears the mark so a later retry can start.
 */
package app.lyra;

import com.xiaomi.mirror.MirrorLogger;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.RetryHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 凌魂重连逻辑
 */
public class RetryManager {

    /**
     * Static and synchronized, so it is shared by all callers; an entry lives from startRetry
     * until RetryHelper reports onFinish.
     */
    public static final Set retryingDevices = Collections.synchronizedSet(new HashSet());
    public static abstract class InstanceHolder {
        public static final RetryManager instance = new RetryManager();

        public static RetryManager getInstance(){
            return instance;
        }
    }

    public static RetryManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public boolean isRetrying(String deviceId){

        boolean in = retryingDevices.contains(deviceId);
        MirrorLogger.info3("LyraRetryManager", "isRetrying : deviceId"
                + deviceId + "in = " + in);
        return in;
    }

    public void onRetryEnd(String deviceId){
        MirrorLogger.info3("LyraRetryManager", "onRetryEnd deviceId = " + deviceId);
        retryingDevices.remove(deviceId);
    }

    //retry up to three times while no channel exists for the device
    public void startRetry(String deviceId) {
        retryingDevices.add(deviceId);
        RetryHelper.create()
                .scheduleRetry(
                        new Runnable(){
                            @Override
                            public void run() {
                                // A pad reconnects with the pad path; otherwise the phone path
                                // runs only when isNotPad also holds.
                                if(DeviceUtils2.isPad()){
                                    ConnectHelper.getInstance().connectCarFromPad(deviceId);
                                }else {
                                    if (DeviceUtils2.isNotPad()){
                                        ConnectHelper.getInstance().connectCarFromPhone(deviceId);
                                    }
                                }

                            }
                        },
                        3,
                        5000,
                        1500,
                        () -> !ChannelManager.getInstance().hasChannelForDevice(deviceId),
                        new RetryHelper.Callback() {
                            @Override
                            public void onRetry(int times) {
                            }

                            @Override
                            public void onFinish() {
                                onRetryEnd(deviceId);
                            }
                        }
                );
    }
    /**
     * synchronized makes the isRetrying check and the add in startRetry one step, so two
     * concurrent retry calls for the same device start only one retry.
     */
    public synchronized void retry(String deviceId,String reason){
        MirrorLogger.info3("LyraRetryManager", "retry for device: "
            + deviceId + " , reason = " + reason);

        if (isRetrying(deviceId)){
            MirrorLogger.info3("LyraRetryManager", "deviceId: " + deviceId + " is already in retry");
            return;
        }
        startRetry(deviceId);
    }

}
