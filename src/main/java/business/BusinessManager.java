/*
 * Process-wide registry that holds BaseBusiness instances and moves them through init, start, stop
 * and uninit together, keeping its own BusinessState in step. Businesses can be registered only
 * while the manager is UNINITIALIZED. Each lifecycle method runs under the manager's lock, calls
 * the matching method on every registered business in registration order, and then advances the
 * state.
 */
package business;

import app.common.Logger2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BusinessManager {

    public static class BusinessRegisterException extends Exception {
        public BusinessRegisterException(String exception) {
            super(exception);
        }
    }

    public enum BusinessState {
        UNINITIALIZED, // 未初始化
        INITED,// 初始化完毕
        STARTED; // 已经开始

        public static BusinessState[] allStates() {
            return new BusinessState[]{
                    UNINITIALIZED,
                    INITED,
                    STARTED};
        }
    }

    /**
     * The instance is created when this holder class is first used, which happens through
     * getInstance below.
     */
    public static abstract class BusinessManagerHolder {
        public static BusinessManager instance = new BusinessManager();

        public static BusinessManager getInstance() {
            return instance;
        }
    }

    public static BusinessManager getInstance() {
        return BusinessManagerHolder.getInstance();
    }

    public BusinessState state = BusinessState.UNINITIALIZED;

    /**
     * Copy-on-write list, so each lifecycle loop iterates over a snapshot; registerBusiness keeps
     * duplicates out.
     */
    public List<BaseBusiness> businesses = new CopyOnWriteArrayList<>();

    public BusinessManager() {
    }

    public final synchronized void init() {
        Logger2.debug("BusinessManager","init");
        if (this.state == BusinessState.UNINITIALIZED) {
            // If a business throws here, the manager stays UNINITIALIZED, while businesses earlier
            // in the list are already INITED.
            for (BaseBusiness business : businesses) {
                business.init();
            }
            this.state = BusinessState.INITED;
        } else {
            Logger2.error("BusinessManager","init but State is:"+this.state);
        }
    }

    /**
     * init and start each take the lock separately. If the manager is already INITED, init logs an
     * error and start still runs, ending in STARTED.
     */
    public void initAndStart(){
        init();
        start();
    }

    public synchronized void registerBusiness(BaseBusiness business) throws BusinessRegisterException {
        Logger2.debug("BusinessManager","registerBusiness:"+business.getName());
        if (this.state != BusinessState.UNINITIALIZED) {
            throw new BusinessRegisterException(
                    "Allow register before init! Current state is :" + state);
        }
        // contains compares with equals, so registering the same business twice keeps one entry.
        if (!businesses.contains(business)) {
            businesses.add(business);
        }
    }

    public final synchronized void start() {
        Logger2.debug("BusinessManager", "start");
        if (this.state == BusinessState.INITED) {
            for (BaseBusiness business : businesses) {
                business.start();
            }
            this.state = BusinessState.STARTED;
        } else {
            Logger2.error("BusinessManager", "start but State is:" + this.state);
        }
    }

    public final synchronized void stop() {
        Logger2.debug("BusinessManager","stop");
        if (this.state == BusinessState.STARTED) {
            for (BaseBusiness business : businesses) {
                business.stop();
            }
            this.state = BusinessState.INITED;
        } else {
            Logger2.error("BusinessManager","stop but State is:"+this.state);
        }
    }

    /**
     * When called from INITED, stop logs an error and uninit still destroys every business.
     */
    public void stopAndUninit(){
        stop();
        uninit();
    }

    public final synchronized void uninit() {
        Logger2.debug("BusinessManager","unInit");
        if (this.state == BusinessState.INITED) {
            for (BaseBusiness business : businesses) {
                business.destroy();
            }
            // After this the state is UNINITIALIZED again, so registerBusiness accepts new
            // businesses.
            this.state = BusinessState.UNINITIALIZED;
        } else {
            Logger2.error("BusinessManager", "unInit but State is:" + this.state);
        }
    }
}
