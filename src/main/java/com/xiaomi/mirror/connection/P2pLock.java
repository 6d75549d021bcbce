/*
 * Serialises every use of one shared P2P lock through a StateMachine whose thread handles each
 * request and lock callback in order. startWatch() obtains the lock handle on leaving IdleState,
 * lock() and unlock() move the machine through Unlocked, Locking, Locked and Unlocking, and
 * endWatch() returns to IdleState, which releases the handle. Lock callbacks arrive on other
 * threads and only post messages, except the before-revoke callback, which blocks on mUnlockLock
 * until the machine notifies it. Each change in lock status also republishes the current holder as
 * an integer "p2pStatus" in the local terminal's extras.
 */
package com.xiaomi.mirror.connection;

import android.os.Message;

import androidx.annotation.NonNull;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.drariro.kit.lock.DrariRoLock;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.device.DeviceStatusManager;

import d.d.a.c.b;
import d.d.b.f0.b0;
import d.d.b.f0.c0;
import d.d.b.f0.w;
import d.d.b.v;

public class P2pLock {

    /**
     * Holder's field is set when the class is first used, so the first call builds the instance
     * and starts its state machine.
     */
    public static P2pLock getInstance() {
        return Holder.INSTANCE;
    }

    public static final class Holder {

        public static final P2pLock INSTANCE = new P2pLock();
    }

    public static final String TAG = "P2pLock";

    /**
     * This instance always requests the lock under this URI with LOCK_TAG_MIRROR; the other tags
     * are used only to map the current holder to a status number.
     */
    public static final String LOCK_URI = "urn:mi-lock:local-device:P2P";
    public static final String LOCK_TAG_WORLD = "world";
    public static final String LOCK_TAG_MISHARE = "mishare";
    public static final String LOCK_TAG_MIRROR = "mirror";
    public static final String LOCK_TAG_MIPLAY = "miplay";
    public static final String LOCK_TAG_DRARIRO = "drariro";

    /**
     * The MSG_ON_* codes are posted by lock callbacks from other threads; the rest come from this
     * class's public methods or from the status listener.
     */
    public static final int MSG_INIT = 1;
    public static final int MSG_LOCK = 2;
    public static final int MSG_ON_LOCK = 3;

    public static final int MSG_ON_LOCK_FAILED = 4;
    public static final int MSG_UNLOCK = 5;
    public static final int MSG_ON_BEFORE_UNLOCK = 6;

    public static final int MSG_ON_UNLOCK = 7;
    public static final int MSG_UPDATE_P2P_STATUS = 8;

    public static final int MSG_FINISH = 9;
    public static final boolean DEBUG_VERBOSE = true;

    public final LockStateMachine mLockStateMachine = new LockStateMachine();

    /**
     * Leaving IdleState on MSG_INIT obtains the DrariRoLock. Nothing can be locked before this
     * call.
     */
    public void startWatch() {
        mLockStateMachine.sendMessage(MSG_INIT);
    }

    /**
     * MSG_FINISH returns to IdleState from any state, which releases the DrariRoLock.
     */
    public void endWatch() {
        mLockStateMachine.sendMessage(MSG_FINISH);
    }

    /**
     * The listener must be non-null, since UnlockedState calls setToken on it directly. The
     * request is acted on only in UnlockedState; in any other state BaseState consumes it with a
     * log line and the listener gets no callback.
     */
    public void lock(LockListenerWithToken lock) {
        mLockStateMachine.obtainMessage(MSG_LOCK, lock).sendToTarget();
    }

    /**
     * In LockingState the request is deferred until the lock is granted or denied. In
     * BeingUnlockedState it wakes the revoking thread, and in UnlockedState or IdleState it is
     * consumed without effect.
     */
    public void unlock() {
        mLockStateMachine.sendMessage(MSG_UNLOCK);
    }

    /**
     * Called from the caller's thread, so it reads whichever state the machine thread last set;
     * LockingState counts as not locked.
     */
    public boolean isLocked() {
        return mLockStateMachine.isLocked();
    }

    private P2pLock() {
        mLockStateMachine.start();
    }

    /**
     * The machine sets the token when the lock is requested and calls these hooks on its own
     * thread only while the token still equals the machine's current token. The defaults do
     * nothing.
     */
    public static class LockListenerWithToken {

        public long mToken;

        public long getToken() {
            return mToken;
        }

        public void setToken(long token) {
            mToken = token;
        }

        public void onLock() {}

        public void onLockFailed() {}

        public void onUnlock() {}
    }

    public static class LockStateMachine extends StateMachine {

        /**
         * Any status change, whatever its arguments, only queues a refresh, so the holder lookup
         * runs on the machine thread.
         */
        public final b0 mLockStatusListener = (lockUri, lockTag, owners, status) -> {
            sendMessage(MSG_UPDATE_P2P_STATUS);
        };

        public final BaseState mBaseState = new BaseState();
        public final IdleState mIdleState = new IdleState();
        public final UnlockedState mUnlockedState = new UnlockedState();
        public final LockingState mLockingState = new LockingState();
        public final LockedState mLockedState = new LockedState();
        public final UnlockingState mUnlockingState = new UnlockingState();
        public final BeingUnlockedState mBeingUnlockedState = new BeingUnlockedState();
        /**
         * This monitor is shared by the thread blocked in onBeforeLockRevoke and the machine
         * thread that notifies it.
         */
        public final Object mUnlockLock = new Object();
        /**
         * Holds the listener from the latest MSG_LOCK; it is never cleared, so guarded callbacks
         * compare tokens instead.
         */
        public LockListenerWithToken mLockListener;

        public long mLockToken;

        /**
         * Non-null from IdleState.exit() until IdleState.enter() runs again.
         */
        public DrariRoLock mP2pLock;

        /**
         * Every state is a child of BaseState, so any message a state leaves unhandled falls
         * through to BaseState, which always reports it handled.
         */
        public LockStateMachine() {
            super("P2pLock");

            new v.a_2(Mirror.getInstance()).a();

            addState(mBaseState);
            addState(mIdleState, mBaseState);
            addState(mUnlockedState, mBaseState);
            addState(mLockingState, mBaseState);
            addState(mLockedState, mBaseState);
            addState(mUnlockingState, mBaseState);
            addState(mBeingUnlockedState, mBaseState);

            setInitialState(mIdleState);
        }

        public class IdleState extends State {

            private IdleState() {}

            @Override
            public void enter() {
                // Runs on each return to IdleState, including the first start, when there is no
                // handle yet.
                if(mP2pLock != null) {
                    mP2pLock.cleanLockStatusListener();
                    Logs.d(TAG, "release lock");
                    mP2pLock.release();
                    mP2pLock = null;
                }
            }

            @Override
            public void exit() {
                // Reuses a handle that the lookup returns for this URI and tag; otherwise a new
                // one is created with callbacks that only post messages, apart from the
                // before-revoke wait.
                if (mP2pLock == null) {
                    DrariRoLock lock = v.e()
                            .c(w.class)
                            .a(LOCK_URI, LOCK_TAG_MIRROR);
                    if (lock != null) {
                        Logs.d(TAG, "using exist lock");
                        mP2pLock = lock;
                    } else {
                        Logs.d(TAG, "require new lock");
                        mP2pLock = v.e()
                                .c(w.class)
                                .a(Mirror.getInstance(), LOCK_URI, LOCK_TAG_MIRROR, new c0() {
                                    @Override
                                    public void onBeforeLockRevoke(@NonNull String lockUri, @NonNull String lockTag) {
                                        if(DEBUG_VERBOSE) Logs.d(TAG, "onBeforeLockRevoke");
                                        // Block the revoking thread until the state machine releases it
                                        synchronized (mUnlockLock) {
                                            sendMessage(MSG_ON_BEFORE_UNLOCK);
                                            try {
                                                mUnlockLock.wait();
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                    }

                                    @Override
                                    public void onLockGranted(@NonNull String lockUri, @NonNull String lockTag) {
                                        if(DEBUG_VERBOSE) Logs.d(TAG, "onLockGranted");
                                        sendMessage(MSG_ON_LOCK);
                                    }

                                    @Override
                                    public void onLockRevoked(@NonNull String lockUri, @NonNull String lockTag) {
                                        if(DEBUG_VERBOSE) Logs.d(TAG, "onLockRevoked");
                                        sendMessage(MSG_ON_UNLOCK);
                                    }

                                    @Override
                                    public void onRequestLockDenied(@NonNull String lockUri, @NonNull String lockTag) {
                                        sendMessage(MSG_ON_LOCK_FAILED);
                                    }
                                });
                    }
                    // Queues one refresh at once, so the status is published even if no status
                    // change ever arrives.
                    mP2pLock.setWeakLockStatusListener(mLockStatusListener);
                    sendMessage(MSG_UPDATE_P2P_STATUS);
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                if(DEBUG_VERBOSE) Logs.d(TAG, "IdleState process " + msg.what);

                switch (msg.what) {
                    case MSG_INIT:
                        // The transition runs IdleState.exit(), which obtains the lock handle
                        // before UnlockedState can take requests.
                        transitionTo(mUnlockedState);
                        return HANDLED;

                    default:
                        break;
                }

                return NOT_HANDLED;
            }
        }

        public class UnlockedState extends State {

            private UnlockedState() {}

            @Override
            public boolean processMessage(Message msg) {
                if(DEBUG_VERBOSE) Logs.d(TAG, "UnlockedState process " + msg.what);

                switch (msg.what) {
                    case MSG_LOCK:
                        mLockListener = (LockListenerWithToken) msg.obj;

                        // The current time becomes the token for this request; a lock() at millis
                        // 1000 stores 1000 both here and in the listener, and the guarded
                        // callbacks fire only while the two still match.
                        mLockToken = System.currentTimeMillis();
                        mLockListener.setToken(mLockToken);
                        Logs.w(TAG, "UnlockedState use new token " + mLockToken);

                        boolean requestLockFail = true;
                        // A requestLock() result of 0 leaves the machine waiting in LockingState
                        // for MSG_ON_LOCK. Any other result, or a missing handle, queues
                        // MSG_ON_LOCK_FAILED, which LockingState turns into onLockFailed and a
                        // return to UnlockedState.
                        if (mP2pLock != null && mP2pLock.requestLock() == 0) {
                            requestLockFail = false;
                        }
                        if (requestLockFail) {
                            sendMessage(MSG_ON_LOCK_FAILED);
                        }
                        transitionTo(mLockingState);
                        return HANDLED;

                    default :
                        break;
                }

                return NOT_HANDLED;
            }
        }

        public class LockingState extends State {

            private LockingState() {}

            @Override
            public boolean processMessage(Message msg) {
                if(DEBUG_VERBOSE) Logs.d(TAG, "LockingState process " + msg.what + ",token " + mLockToken);

                switch (msg.what) {
                    case MSG_ON_LOCK:
                        transitionTo(mLockedState);
                        return HANDLED;

                    case MSG_ON_LOCK_FAILED:
                        // The token check skips the callback if the listener's token no longer
                        // equals the current one.
                        if (mLockListener != null
                                && mLockListener.getToken() == mLockToken) {
                            mLockListener.onLockFailed();
                        }
                        transitionTo(mUnlockedState);
                        return HANDLED;

                    // An unlock while the request is pending waits for its answer: after a grant
                    // LockedState releases the lock, after a failure UnlockedState drops it.
                    case MSG_UNLOCK:
                        deferMessage(msg);
                        return HANDLED;

                    default :
                        break;
                }

                return NOT_HANDLED;
            }
        }

        public class LockedState extends State {

            private LockedState() {}

            @Override
            public void enter() {
                if(DEBUG_VERBOSE) Logs.d(TAG, "enter LockedState token " + mLockToken);
                // The client hears onLock only after the grant has moved the machine here.
                if (mLockListener != null
                        && mLockListener.getToken() == mLockToken) {
                    mLockListener.onLock();
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                if(DEBUG_VERBOSE) Logs.d(TAG, "LockedState process " + msg.what);

                switch (msg.what) {
                    case MSG_UNLOCK:
                        // The machine then waits in UnlockingState for MSG_ON_UNLOCK before
                        // accepting another lock().
                        if(mP2pLock != null) {
                            mP2pLock.requestUnlock();
                        }
                        transitionTo(mUnlockingState);
                        return HANDLED;

                    // Another holder is revoking the lock. Its thread stays blocked until the
                    // client answers with unlock() or ends the watch.
                    case MSG_ON_BEFORE_UNLOCK:
                        transitionTo(mBeingUnlockedState);
                        return HANDLED;

                    default :
                        break;
                }

                return NOT_HANDLED;
            }
        }

        public class BeingUnlockedState extends State {

            private BeingUnlockedState() {}

            @Override
            public void enter() {
                if(DEBUG_VERBOSE) Logs.d(TAG, "enter BeingUnlockedState token " + mLockToken);
                // Tells the client the lock is being taken away; the revoking thread stays blocked
                // until unlock() or endWatch() reaches this state.
                if (mLockListener != null
                        && mLockListener.getToken() == mLockToken) {
                    mLockListener.onUnlock();
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                if(DEBUG_VERBOSE) Logs.d(TAG, "BeingUnlockedState process " + msg.what);

                switch (msg.what) {
                    // Wakes the revoking thread, but the machine stays here until the revoke
                    // completes and MSG_ON_UNLOCK arrives.
                    case MSG_UNLOCK:
                        synchronized (mUnlockLock) {
                            mUnlockLock.notify();
                        }
                        return HANDLED;

                    case MSG_ON_UNLOCK:
                        transitionTo(mUnlockedState);
                        return HANDLED;

                    default :
                        break;
                }

                return NOT_HANDLED;
            }
        }

        public class UnlockingState extends State {

            private UnlockingState() {}

            @Override
            public boolean processMessage(Message msg) {
                if(DEBUG_VERBOSE) Logs.d(TAG, "UnlockingState process " + msg.what);

                switch (msg.what) {
                    // A revoke can also start from this client's own unlock request; the
                    // before-revoke thread is woken at once so it does not wait for a second
                    // unlock().
                    case MSG_ON_BEFORE_UNLOCK:
                        synchronized (mUnlockLock) {
                            mUnlockLock.notify();
                        }
                        return HANDLED;

                    case MSG_ON_UNLOCK:
                        transitionTo(mUnlockedState);
                        return HANDLED;

                    default :
                        break;
                }

                return NOT_HANDLED;
            }
        }

        public class BaseState extends State {

            private BaseState() {}

            /**
             * Reads the current holder's tag, maps it to a number and publishes that number;
             * nothing happens while there is no lock handle.
             */
            private void updateDeviceP2pStatus() {
                if(mP2pLock != null) {
                    String tag = null;
                    try {
                        // If the lookup throws any of these exceptions, tag stays null and the
                        // status becomes -1.
                        tag = mP2pLock.getCurrentLockHolder().tag();
                    } catch (IllegalArgumentException | IllegalStateException | b | NullPointerException e) {
                        e.printStackTrace();
                    }

                    int p2pStatus;

                    // Holder tag to status: "" gives 0, mishare 1, mirror 2, miplay 3, world 4,
                    // drariro 5. Any other tag, or none, gives -1.
                    if ("".equalsIgnoreCase(tag)) {
                        p2pStatus = 0;
                    } else if (LOCK_TAG_MISHARE.equalsIgnoreCase(tag)) {
                        p2pStatus = 1;
                    } else if (LOCK_TAG_MIRROR.equalsIgnoreCase(tag)) {
                        p2pStatus = 2;
                    } else if (LOCK_TAG_MIPLAY.equalsIgnoreCase(tag)) {
                        p2pStatus = 3;
                    } else if (LOCK_TAG_WORLD.equalsIgnoreCase(tag)) {
                        p2pStatus = 4;
                    } else if (LOCK_TAG_DRARIRO.equalsIgnoreCase(tag)) {
                        p2pStatus = 5;
                    } else {
                        p2pStatus = -1;
                    }

                    Logs.d(TAG, "update p2p status " + p2pStatus);
                    // For example, a holder tag of "MIPLAY" matches case-insensitively and stores
                    // 3 under "p2pStatus" before the device status message is sent.
                    ConnectionManagerImpl
                            .get()
                            .myTerminal()
                            .getExtras()
                            .putInt("p2pStatus", p2pStatus);
                    DeviceStatusManager.sendDeviceP2pStatusMessage();
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                if(DEBUG_VERBOSE) Logs.d(TAG, "BaseState process " + msg.what);

                switch (msg.what) {
                    // MSG_INIT outside IdleState does nothing; the handle is already held.
                    case MSG_INIT:
                        break;

                    case MSG_UPDATE_P2P_STATUS:
                        updateDeviceP2pStatus();
                        break;

                    // A revoke thread still waiting in BeingUnlockedState is woken, as unlock()
                    // would, since the lock is released here.
                    case MSG_FINISH:
                        if(mBeingUnlockedState == getCurrentState()) {
                            synchronized (mUnlockLock) {
                                mUnlockLock.notify();
                            }
                        }
                        if(mIdleState != getCurrentState()) {
                            transitionTo(mIdleState);
                        }
                        break;

                    default:
                        // In IdleState no handle is held, so a blocked revoke thread must be woken
                        // here or it would wait forever.
                        if(getCurrentState() == mIdleState) {
                            Logs.d(TAG, "drop " + msg.what + " on IdleState");
                            if(msg.what == MSG_ON_BEFORE_UNLOCK) {
                                synchronized (mUnlockLock) {
                                    mUnlockLock.notify();
                                }
                            }
                        } else {
                            Logs.d(TAG, "deferring " + msg.what + " on " + getCurrentState().getName());
                        }

                        break;
                }

                return HANDLED;
            }
        }

        /**
         * Reads the state from the caller's thread; only these three states count as holding the
         * lock.
         */
        public boolean isLocked() {
            return getCurrentState() == mLockedState
                    || getCurrentState() == mUnlockingState
                    || getCurrentState() == mBeingUnlockedState;
        }

    }
}
