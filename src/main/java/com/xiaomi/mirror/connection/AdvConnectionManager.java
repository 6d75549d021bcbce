/*
 * Coordinates an advanced connection to one remote terminal at a time, using a message-driven
 * state machine on its own HandlerThread. Callers get AdvConnectionReference objects from
 * requestAdvConnection, keepAdvConnection or getAdvConnection. Unless a reference is failed at
 * once, these methods post a message that adds it to the connections list, and releasing a
 * reference posts message 6. The handler starts adv through the IDM connection of the terminal's
 * group, waits for success (message 2), failure (3) or a 30 s timeout (8), and resolves the queued
 * references. A group listener feeds member events into the same queue, and advState records the
 * step reached.
 */
package com.xiaomi.mirror.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SimpleEventMessage;

import app.common.WifiOpenController;
import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.ToastUtils;
import idm.IdmInfoBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class AdvConnectionManager {
    /**
     * Only the handler thread touches this. It is 0 after a failure, timeout or reset, 1 once
     * message 1 begins a start, 2 after message 2, and 3 after a stop in message 4 or a switch in
     * message 9.
     */
    public int advState;
    public final Handler handler;
    public HandlerThread handlerThread;
    /**
     * Terminal that the current adv work targets, or null when there is none. Caller threads and
     * the group listener write it under lock; the handler writes it both inside and outside that
     * lock.
     */
    public Terminal terminal;

    /**
     * Runs every state transition. All messages pass through one looper, so the connections list
     * and advState only change on that single thread.
     */
    public class AdvHandler extends Handler {
        public final AdvConnectionManager manager;

        public AdvHandler(AdvConnectionManager advConnectionManager, Looper looper) {
            super(looper);
            this.manager = advConnectionManager;
        }

        /**
         * Continues a start that was waiting on openWifi. Success re-posts message 1, which
         * re-runs every check. Failure posts message 3 with code 5.
         */
        public class StartCallback implements WifiOpenController.OpenCallback {
            public final AdvHandler advHandler;

            public StartCallback(AdvHandler advHandler) {
                this.advHandler = advHandler;
            }

            @Override // app.common.WifiOpenController.OpenCallback
            public void onSuccess() {
                AdvConnectionManager.getHandler(this.advHandler.manager).sendEmptyMessage(1);
            }

            @Override // app.common.WifiOpenController.OpenCallback
            public void onFailure() {
                AdvConnectionManager.getHandler(this.advHandler.manager).obtainMessage(3, 5, 0).sendToTarget();
            }
        }

        @Override // android.os.Handler
        public void handleMessage(Message message) {
            MirrorLogger.debug3("AdvConnectionManager", "handleMessage what=" + message.what + " state=" + AdvConnectionManager.getAdvState(this.manager));
            switch (message.what) {
                case 1:
                    MirrorLogger.debug3("AdvConnectionManager", "startAdvConnection-> " + AdvConnectionManager.getTerminal(this.manager));
                    // The state is set to 1 before the Wi-Fi check, so it stays 1 while openWifi
                    // is pending; the message 1 re-posted by StartCallback sets it again.
                    AdvConnectionManager.setAdvState(this.manager, 1);
                    if (!Mirror.getApp().getWifiManager().isWifiEnabled()) {
                        WifiOpenController.getInstance().openWifi(new StartCallback(this));
                        return;
                    }
                    // A target whose p2pStatus extra is 1 is refused. The failure goes through
                    // message 3 with code 1, so the queued references are failed and the terminal
                    // is cleared there.
                    if (AdvConnectionManager.getTerminal(this.manager) != null && AdvConnectionManager.getTerminal(this.manager).getExtraInt("p2pStatus", 0) == 1) {
                        ToastUtils.showToastResId(R.string.toast_p2p_locked);
                        AdvConnectionManager.getHandler(this.manager).obtainMessage(3, 1, 0).sendToTarget();
                        return;
                    }
                    TerminalGroup groupOf = ConnectionManagerImpl.getInstance().findGroupOf(AdvConnectionManager.getTerminal(this.manager));
                    // Adv only starts over an IdmInfoBase group connection. Message 8, due after
                    // 30000 ms, fails the attempt unless message 2 or 3 removes it first. Any
                    // other group, or no group, fails with code 2.
                    if (groupOf != null && (groupOf.getConnection() instanceof IdmInfoBase)) {
                        ConnectionManagerImpl.getInstance().getIdmConnection().startAdv(AdvConnectionManager.getTerminal(this.manager));
                        AdvConnectionManager.getHandler(this.manager).sendEmptyMessageDelayed(8, 30000L);
                        return;
                    } else {
                        AdvConnectionManager.getHandler(this.manager).obtainMessage(3, 2, 0).sendToTarget();
                        return;
                    }
                case 2:
                    // The pending 30 s timeout is cancelled here. If no reference is waiting,
                    // message 4 is scheduled after 3000 ms on a pad or 4500 ms otherwise. If
                    // references are waiting, each one succeeds and stays in the list until it is
                    // released.
                    removeMessages(8);
                    AdvConnectionManager.setAdvState(this.manager, 2);
                    if (AdvConnectionManager.getConnections(this.manager).isEmpty()) {
                        MirrorLogger.debug3("AdvConnectionManager", "from MSG_START_ADV_SUCCEEDED delay send MSG_STOP_ADV");
                        removeMessages(4);
                        sendEmptyMessageDelayed(4, DeviceUtils2.isPad() ? 3000L : 4500L);
                        return;
                    }
                    Iterator it = AdvConnectionManager.getConnections(this.manager).iterator();
                    while (it.hasNext()) {
                        ((AdvConnectionReference) it.next()).succeed();
                    }
                    return;
                // Case 3 removes the start timeout and then falls through into the case 8 code, so
                // both fail and clear every queued reference, using arg1 as the code.
                case 3:
                    removeMessages(8);
                case 8:
                    AdvConnectionManager.setAdvState(this.manager, 0);
                    Iterator it2 = AdvConnectionManager.getConnections(this.manager).iterator();
                    while (it2.hasNext()) {
                        ((AdvConnectionReference) it2.next()).failWith(message.arg1);
                    }
                    AdvConnectionManager.getConnections(this.manager).clear();
                    synchronized (AdvConnectionManager.getLock(this.manager)) {
                        // Code 4 comes from the group listener when a different secondary terminal
                        // joins: obj becomes the new terminal and message 2 marks it started. Any
                        // other code leaves no terminal.
                        if (message.arg1 == 4) {
                            AdvConnectionManager.setTerminal(this.manager, (Terminal) message.obj);
                            MirrorLogger.debug3("AdvConnectionManager", "from MSG_START_ADV_TIMEOUT send MSG_START_ADV_SUCCEEDED");
                            sendEmptyMessage(2);
                        } else {
                            AdvConnectionManager.setTerminal(this.manager, null);
                        }
                    }
                    return;
                case 4:
                    // A stop only acts while advState is 2. The checks below keep adv running when
                    // the terminal's flags lack bit 2, when the flags are 6 or more, or for a
                    // pad-car terminal. For example, flags 4 fails the bit test, and flags 6
                    // passes it but meets the second check.
                    if (AdvConnectionManager.getAdvState(this.manager) != 2) {
                        MirrorLogger.warn3("AdvConnectionManager", "wrong state");
                        return;
                    }
                    if (AdvConnectionManager.getTerminal(this.manager) != null && (AdvConnectionManager.getTerminal(this.manager).getFlags() & 2) == 0) {
                        MirrorLogger.warn3("AdvConnectionManager", "already disconnected");
                        return;
                    }
                    if (AdvConnectionManager.getTerminal(this.manager) != null && AdvConnectionManager.getTerminal(this.manager).getFlags() >= 6) {
                        MirrorLogger.debug3("AdvConnectionManager", "ignore when user aware");
                        return;
                    }
                    if (AdvConnectionManager.getTerminal(this.manager) == null || !AdvConnectionManager.getTerminal(this.manager).isPadCar()) {
                        // Stopping empties the list without resolving the references. stopAdv is
                        // only called when the terminal's group has an IdmInfoBase connection.
                        AdvConnectionManager.setAdvState(this.manager, 3);
                        AdvConnectionManager.getConnections(this.manager).clear();
                        TerminalGroup group = ConnectionManagerImpl.getInstance().findGroupOf(AdvConnectionManager.getTerminal(this.manager));
                        if (group != null && (group.getConnection() instanceof IdmInfoBase)) {
                            ConnectionManagerImpl.getInstance().getIdmConnection().stopAdv(AdvConnectionManager.getTerminal(this.manager));
                            return;
                        }
                        return;
                    }
                    return;
                case 5:
                    // Adds a reference from requestAdvConnection or keepAdvConnection. For a
                    // pad-car terminal no adv is started: the reference fails with code 1 if the
                    // primary flag is missing, succeeds if isMirrorEnabled is true, and otherwise
                    // waits for message 8 in 30 s.
                    AdvConnectionReference advConnectionReference = (AdvConnectionReference) message.obj;
                    AdvConnectionManager.getConnections(this.manager).add(advConnectionReference);
                    if (AdvConnectionManager.getTerminal(this.manager) != null && AdvConnectionManager.getTerminal(this.manager).isPadCar()) {
                        removeMessages(4);
                        if (!AdvConnectionManager.getTerminal(this.manager).hasPrimaryFlag()) {
                            advConnectionReference.failWith(1);
                            return;
                        } else if (AdvConnectionManager.getTerminal(this.manager).isMirrorEnabled()) {
                            advConnectionReference.succeed();
                            return;
                        } else {
                            AdvConnectionManager.getHandler(this.manager).sendEmptyMessageDelayed(8, 30000L);
                            return;
                        }
                    }
                    // For other terminals the outcome depends on advState. At 2 the reference
                    // succeeds at once and any pending stop is cancelled. At 0 adv is started. At
                    // 1 or 3 the reference stays queued for the next message 2, 3 or 8.
                    if (AdvConnectionManager.getAdvState(this.manager) == 2) {
                        removeMessages(4);
                        advConnectionReference.succeed();
                        return;
                    } else if (AdvConnectionManager.getAdvState(this.manager) == 0) {
                        // When the local terminal is the server of the target, it does not start
                        // adv itself. Instead it sends a prepare-advanced-connection message to
                        // the target on a named background task, and the reference stays queued.
                        if (Terminal.local().isServerOf(AdvConnectionManager.getTerminal(this.manager))) {
                            Mirror.runNamedTask("AdvConnectionManager MSG_ADD_ADV_REFERENCE send prepare advanced connection message",
                                    () -> MessageManagerImpl.get().send(SimpleEventMessage.prepareAdvancedConnectionMessage(0L, 0),
                                            AdvConnectionManager.getTerminal(this.manager), null));
                            return;
                        } else {
                            sendEmptyMessage(1);
                            return;
                        }
                    } else {
                        return;
                    }
                case 6:
                    // Only a reference that was in the list, and whose removal leaves the list
                    // empty, schedules the delayed stop; references already cleared by a failure
                    // or stop are ignored. Any earlier stop is removed, so the 3000 or 4500 ms
                    // delay starts again.
                    if (!AdvConnectionManager.getConnections(this.manager).remove(message.obj) || !AdvConnectionManager.getConnections(this.manager).isEmpty()) {
                        return;
                    }
                    removeMessages(4);
                    MirrorLogger.debug3("AdvConnectionManager", "from MSG_REMOVE_ADV_REFERENCE delay send MSG_STOP_ADV");
                    sendEmptyMessageDelayed(4, DeviceUtils2.isPad() ? 3000L : 4500L);
                    return;
                case 7:
                    // Posted when the current terminal leaves (event 2), or updates without the
                    // secondary flag. Resolved references are dropped; if unresolved ones remain,
                    // message 1 retries the start, and otherwise the terminal is forgotten.
                    AdvConnectionManager.setAdvState(this.manager, 0);
                    removeMessages(4);
                    if (!AdvConnectionManager.getConnections(this.manager).isEmpty()) {
                        AdvConnectionManager.getConnections(this.manager).removeIf(new Predicate() {
                            @Override // java.util.function.Predicate
                            public final boolean test(Object obj) {
                                return ((AdvConnectionReference) obj).isResolved();
                            }
                        });
                        if (!AdvConnectionManager.getConnections(this.manager).isEmpty()) {
                            sendEmptyMessage(1);
                            return;
                        }
                    }
                    AdvConnectionManager.setTerminal(this.manager, null);
                    return;
                case 9:
                    // Switches targets for requestAdvConnection. Adv on the old terminal is
                    // stopped and its references are discarded. The new reference is then queued,
                    // pendingTerminal becomes terminal under lock, and message 1 starts adv for
                    // it.
                    AdvConnectionManager.setAdvState(this.manager, 3);
                    AdvConnectionManager.getConnections(this.manager).clear();
                    TerminalGroup group = ConnectionManagerImpl.getInstance().findGroupOf(AdvConnectionManager.getTerminal(this.manager));
                    if (group != null && (group.getConnection() instanceof IdmInfoBase)) {
                        ConnectionManagerImpl.getInstance().getIdmConnection().stopAdv(AdvConnectionManager.getTerminal(this.manager));
                    }
                    AdvConnectionManager.getConnections(this.manager).add((AdvConnectionReference) message.obj);
                    synchronized (AdvConnectionManager.getLock(this.manager)) {
                        AdvConnectionManager.setTerminal(this.manager, AdvConnectionManager.getPendingTerminal(this.manager));
                        AdvConnectionManager.setPendingTerminal(this.manager, null);
                    }
                    sendEmptyMessage(1);
                    return;
                case 10:
                    // Attaches a reference from getAdvConnection without ever starting adv. It
                    // succeeds at once only for a pad-car terminal that has the primary flag and
                    // isMirrorEnabled, or when advState is 2. Otherwise it waits for a later
                    // message 2, 3 or 8.
                    AdvConnectionReference reference = (AdvConnectionReference) message.obj;
                    AdvConnectionManager.getConnections(this.manager).add(reference);
                    if (AdvConnectionManager.getTerminal(this.manager) != null && AdvConnectionManager.getTerminal(this.manager).isPadCar()) {
                        if (AdvConnectionManager.getTerminal(this.manager).hasPrimaryFlag() && AdvConnectionManager.getTerminal(this.manager).isMirrorEnabled()) {
                            removeMessages(4);
                            reference.succeed();
                            return;
                        }
                        return;
                    }
                    if (AdvConnectionManager.getAdvState(this.manager) == 2) {
                        removeMessages(4);
                        reference.succeed();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Field initializers, including listener, run before this body, so the listener registered
     * here is non-null. The thread is started first because getLooper returns null for a thread
     * that isn't running.
     */
    public AdvConnectionManager(ConnectionManagerImpl connectionManagerImpl) {
        this.handlerThread = new HandlerThread("AdvConnectionManager");
        this.handlerThread.start();
        this.handler = new AdvHandler(this, this.handlerThread.getLooper());
        connectionManagerImpl.addListener(this.listener);
    }

    /**
     * Static accessors that the inner handler, its callbacks and the listener use to reach the
     * manager's fields.
     */
    public static int getAdvState(AdvConnectionManager advConnectionManager) {
        return advConnectionManager.advState;
    }

    public static int setAdvState(AdvConnectionManager advConnectionManager, int state) {
        advConnectionManager.advState = state;
        return state;
    }

    public static Terminal getTerminal(AdvConnectionManager advConnectionManager) {
        return advConnectionManager.terminal;
    }

    public static Terminal setTerminal(AdvConnectionManager advConnectionManager, Terminal terminal) {
        advConnectionManager.terminal = terminal;
        return terminal;
    }

    public static Handler getHandler(AdvConnectionManager advConnectionManager) {
        return advConnectionManager.handler;
    }

    public static List getConnections(AdvConnectionManager advConnectionManager) {
        return advConnectionManager.connections;
    }

    public static Object getLock(AdvConnectionManager advConnectionManager) {
        return advConnectionManager.lock;
    }

    public static Terminal getPendingTerminal(AdvConnectionManager advConnectionManager) {
        return advConnectionManager.pendingTerminal;
    }

    public static Terminal setPendingTerminal(AdvConnectionManager advConnectionManager, Terminal terminal) {
        advConnectionManager.pendingTerminal = terminal;
        return terminal;
    }

    /**
     * Taken around updates of terminal and pendingTerminal made from caller threads, the listener
     * and the handler.
     */
    public final Object lock = new Object();
    /**
     * References that are waiting for the current adv or holding it; only the handler thread
     * modifies this list.
     */
    public List connections = new ArrayList();
    /**
     * Set by requestAdvConnection when a pad already holds a different PC-like terminal; message 9
     * consumes it.
     */
    public Terminal pendingTerminal = null;
    public final GroupListener listener = new GroupListener() {
        @Override // com.xiaomi.mirror.connection.GroupListener
        public void onTerminalJoined(TerminalGroup terminalGroup, Terminal terminal) {
        }

        @Override // com.xiaomi.mirror.connection.GroupListener
        public void onGroupExited(TerminalGroup terminalGroup) {
        }

        @Override // com.xiaomi.mirror.connection.GroupListener
        public void onGroupJoined(TerminalGroup terminalGroup) {
        }

        // For events 1 and 3, a terminal with the secondary flag is adopted if nothing is held and
        // message 2 is posted; if another terminal is held, failure code 4 is posted carrying the
        // new terminal. For events 1 and 3 without that flag, and for event 2, the current
        // terminal triggers message 7. Event 4 on the current terminal fails with code 3.
        @Override // com.xiaomi.mirror.connection.GroupListener
        public void onGroupMemberUpdated(int eventType, TerminalGroup terminalGroup, Terminal terminal) {
            MirrorLogger.debug3("AdvConnectionManager", "onGroupMemberUpdated " + eventType + ", terminal=" + terminal.getId());
            if (eventType != 3 && eventType != 1) {
                if (eventType == 4 && AdvConnectionManager.getTerminal(AdvConnectionManager.this) != null && AdvConnectionManager.getTerminal(AdvConnectionManager.this).equals(terminal)) {
                    AdvConnectionManager.getHandler(AdvConnectionManager.this).obtainMessage(3, 3, 0).sendToTarget();
                    return;
                }
                if (eventType == 2) {
                    synchronized (AdvConnectionManager.getLock(AdvConnectionManager.this)) {
                        if (AdvConnectionManager.getTerminal(AdvConnectionManager.this) != null && AdvConnectionManager.getTerminal(AdvConnectionManager.this).equals(terminal)) {
                            AdvConnectionManager.getHandler(AdvConnectionManager.this).sendEmptyMessage(7);
                        }
                    }
                    return;
                }
                return;
            }
            if (terminal.hasSecondaryFlag()) {
                Terminal held;
                synchronized (AdvConnectionManager.getLock(AdvConnectionManager.this)) {
                    if (AdvConnectionManager.getTerminal(AdvConnectionManager.this) == null) {
                        AdvConnectionManager.setTerminal(AdvConnectionManager.this, terminal);
                    }
                    held = AdvConnectionManager.getTerminal(AdvConnectionManager.this);
                }
                // held is read under lock but compared outside it. It is non-null here, because a
                // null terminal was just replaced with the argument.
                if (!held.equals(terminal)) {
                    AdvConnectionManager.getHandler(AdvConnectionManager.this).obtainMessage(3, 4, 0, terminal).sendToTarget();
                    return;
                } else {
                    MirrorLogger.debug3("AdvConnectionManager", "from onGroupMemberUpdated send MSG_START_ADV_SUCCEEDED");
                    AdvConnectionManager.getHandler(AdvConnectionManager.this).sendEmptyMessage(2);
                    return;
                }
            }
            synchronized (AdvConnectionManager.getLock(AdvConnectionManager.this)) {
                if (AdvConnectionManager.getTerminal(AdvConnectionManager.this) != null && AdvConnectionManager.getTerminal(AdvConnectionManager.this).equals(terminal)) {
                    AdvConnectionManager.getHandler(AdvConnectionManager.this).sendEmptyMessage(7);
                }
            }
        }

        @Override // com.xiaomi.mirror.connection.GroupListener
        public void onLocalChanged(MirrorCallbackExt mirrorCallbackExt, Terminal terminal) {
        }
    };

    /**
     * Returns null for a null terminal. A non-pad-car target that differs from the held terminal
     * fails with code 1 at once and nothing is posted. The exception is a pad holding a PC-like
     * terminal, which switches through pendingTerminal and message 9. In all other cases the
     * terminal is adopted and message 5 queues the reference.
     */
    public AdvConnectionReference requestAdvConnection(Terminal terminal) {
        if (terminal == null) {
            return null;
        }
        MirrorLogger.debug3("AdvConnectionManager", "requestAdvConnection " + terminal.getId());
        // Releasing posts message 6, so the reference is removed on the handler thread.
        AdvConnectionReference advConnectionReference = new AdvConnectionReference(new AdvConnectionReference.Releaser() {
            @Override // com.xiaomi.mirror.connection.AdvConnectionReference.Releaser
            public final void onRelease(AdvConnectionReference reference) {
                AdvConnectionManager.this.handler.obtainMessage(6, reference).sendToTarget();
            }
        });
        int what;
        synchronized (this.lock) {
            // For example, a pad holding PC-like terminal A that gets a request for a different
            // terminal B stores B as pending and posts 9. A device that is not a pad gets back a
            // reference already failed with code 1.
            if (!terminal.isPadCar() && this.terminal != null && !this.terminal.equals(terminal)) {
                if (!this.terminal.isPcLike() || !DeviceUtils2.isPad()) {
                    advConnectionReference.failWith(1);
                    return advConnectionReference;
                }
                this.pendingTerminal = terminal;
                what = 9;
            } else {
                MirrorLogger.debug3("AdvConnectionManager", "requestAdvConnection set terminal" + terminal.getId());
                this.terminal = terminal;
                what = 5;
            }
        }
        this.handler.obtainMessage(what, advConnectionReference).sendToTarget();
        return advConnectionReference;
    }

    /**
     * The terminal argument is only checked for null and logged. Message 10 judges the reference
     * against the terminal already held.
     */
    public AdvConnectionReference getAdvConnection(Terminal terminal) {
        if (terminal == null) {
            return null;
        }
        MirrorLogger.debug3("AdvConnectionManager", "getAdvConnection " + terminal.getId());
        AdvConnectionReference advConnectionReference = new AdvConnectionReference(new AdvConnectionReference.Releaser() {
            @Override // com.xiaomi.mirror.connection.AdvConnectionReference.Releaser
            public final void onRelease(AdvConnectionReference reference) {
                AdvConnectionManager.this.handler.obtainMessage(6, reference).sendToTarget();
            }
        });
        this.handler.obtainMessage(10, advConnectionReference).sendToTarget();
        return advConnectionReference;
    }

    /**
     * Joins an existing adv without switching targets. Unless the argument is a pad-car terminal,
     * it must equal the held terminal, or the reference comes back failed with code 1. A match
     * posts message 5, which still starts adv if advState is 0.
     */
    public AdvConnectionReference keepAdvConnection(Terminal terminal) {
        if (terminal == null) {
            return null;
        }
        MirrorLogger.debug3("AdvConnectionManager", "keepAdvConnection " + terminal.getId());
        AdvConnectionReference advConnectionReference = new AdvConnectionReference(new AdvConnectionReference.Releaser() {
            @Override // com.xiaomi.mirror.connection.AdvConnectionReference.Releaser
            public final void onRelease(AdvConnectionReference reference) {
                AdvConnectionManager.this.handler.obtainMessage(6, reference).sendToTarget();
            }
        });
        synchronized (this.lock) {
            if (!terminal.isPadCar() && (this.terminal == null || !this.terminal.equals(terminal))) {
                advConnectionReference.failWith(1);
                return advConnectionReference;
            }
        }
        this.handler.obtainMessage(5, advConnectionReference).sendToTarget();
        return advConnectionReference;
    }
}
