/*
 * Drives the server side of a PC basic connection on the main looper. Disabled is the initial
 * state; connecting, connecting-to-be-confirmed and connected are children of enabled. Message 1
 * enables. In enabled, 3 accepts at once and moves to connecting, while 5 is deferred into the
 * confirm state, where 6 accepts and 7 rejects. Connecting moves to connected on 4, or back to
 * enabled on timeout 8. Messages a child returns false for reach EnabledState, so 2 disables from
 * any sub-state. Every enter calls context.checkAndStartMonitor.
 */
package privotor;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.internal.util.State;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.TerminalRegistry;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.TerminalGroup;

import idm.IdmExtendedGroupInfo;
import idm.IdmManager;

import java.util.Iterator;

public class PcConnStateMachine extends BaseConnectStateMachine {

    private static final String TAG = "SrvPCBasicConnStateMachine";

    public final DisabledState disabledState = new DisabledState();
    public final EnabledState enabledState = new EnabledState();
    public final ConnectedState connectedState = new ConnectedState();
    public final ConnectingState connectingState = new ConnectingState();
    public final ConnectingToBeConfirmedState connectingToBeConfirmedState = new ConnectingToBeConfirmedState();

    public PcConnStateMachine(IdmManager idm) {
        super("SrvPCBasicConnStateMachine", Looper.getMainLooper(), idm);
        addState(disabledState);
        addState(enabledState);
        addState(connectedState, enabledState);
        addState(connectingState, enabledState);
        addState(connectingToBeConfirmedState, enabledState);
        setInitialState(disabledState);
    }

    public boolean isEnabledOrDisabled() {
        // Returns false in any of the three sub-states, since getCurrentState returns the
        // innermost state.
        return getCurrentState() == enabledState || getCurrentState() == disabledState;
    }

    public class ConnectedState extends State {
        public String connectedId = "";
        @Override
        public void enter() {
            MirrorLogger.debug3(TAG, "ConnectedState");
            context.checkAndStartMonitor();
        }

        public void setConnectedId(String sId) {
            connectedId = sId;
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3(TAG,"ConnectedState handle " + msg.what);
            switch (msg.what) {
                // 3 and 5 are consumed, so a new request while connected neither starts an accept
                // nor gets deferred by EnabledState.
                case 3:
                case 5:
                    break;// ignore
                case 21:
                    Terminal terminal = (Terminal) msg.obj;
                    // Only a 21 for the stored id leaves. This path does not call
                    // serverDisconnectBasic, and connectedId keeps its value until the next 4.
                    if (terminal.getId().equals(connectedId)) {
                        transitionTo(getEnabledState(PcConnStateMachine.this));
                    }
                    break;
                case 2:
                    transitionTo(getDisabledState(PcConnStateMachine.this));
                    break;
                // Other messages, such as 20, go to EnabledState, which calls
                // serverDisconnectBasic and returns to enabled.
                default:
                    return false;
            }
            return true;
        }
    }

    public class ConnectingState extends State {
        @Override
        public void enter() {
            MirrorLogger.debug3(TAG,"ConnectingState");
            // connect timeout
            sendMessageDelayed(8, 10000);
            context.checkAndStartMonitor();
        }

        @Override
        public void exit() {
            // Removing the pending 8 on every exit keeps an old timeout from firing into a later
            // connecting attempt or another state.
            PcConnStateMachine.cancelMessages(PcConnStateMachine.this, 8);
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3(TAG,"ConnectingState handle " + msg.what);
            switch (msg.what) {
                case 8:
                    transitionTo(getEnabledState(PcConnStateMachine.this));
                    return true;
                // 5 and 3 are consumed while an accept is in progress, so a second request is
                // dropped rather than deferred or accepted.
                case 5:
                    return true;// ignore
                case 4:
                    Terminal terminal = (Terminal) msg.obj;
                    // Stores the terminal id before entering ConnectedState, which later matches
                    // 21 against it.
                    getConnectedState(PcConnStateMachine.this).setConnectedId(terminal.getId());
                    transitionTo(getConnectedState(PcConnStateMachine.this));
                    return true;
                case 3:
                    return true;
                default: return false;
            }
        }
    }

    public static ConnectedState getConnectedState(PcConnStateMachine sm) {
        return sm.connectedState;
    }

    public static DisabledState getDisabledState(PcConnStateMachine sm) {
        return sm.disabledState;
    }

    public static EnabledState getEnabledState(PcConnStateMachine sm) {
        return sm.enabledState;
    }

    public static ConnectingState getConnectingState(PcConnStateMachine sm) {
        return sm.connectingState;
    }

    public static void cancelMessages(PcConnStateMachine sm, int delayMessageType) {
        sm.removeMessages(delayMessageType);
    }

    public class DisabledState extends State {
        @Override
        public void enter() {
            MirrorLogger.debug3(TAG,"DisabledState");
            context.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3(TAG,"DisabledState handle " + msg.what);
            switch (msg.what) {
                case 1:
                    transitionTo(getEnabledState(PcConnStateMachine.this));
                    return true;
                case 2:
                    return true;
                // 11 runs checkAndInitIdm only while disabled. EnabledState consumes it without
                // acting.
                case 11:
                    context.checkAndInitIdm();
                    return true;
                default:
                    return false;
            }
        }
    }

    public class EnabledState extends State {
        @Override
        public void enter() {
            MirrorLogger.debug3(TAG,"EnabledState");
            context.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3(TAG,"EnabledState handle " + msg.what);
            switch (msg.what) {
                case 2:
                    transitionTo(getDisabledState(PcConnStateMachine.this));
                    return true;
                case 3:
                    Terminal pc = (Terminal) msg.obj;
                    context.serverAcceptConnection(pc, 1);
                    transitionTo(getConnectingState(PcConnStateMachine.this));
                    return true;
                case 5:
                    // deferMessage keeps this 5 and redelivers it after the transition, so
                    // ConnectingToBeConfirmedState handles the same request.
                    deferMessage(msg);
                    transitionTo(getConnectingToBeConfirmedState(PcConnStateMachine.this));
                    return true;
                case 21:
                    // Both 21 and 20 target enabled, which leaves any child state that passed them
                    // up. Before that, 20 calls serverDisconnectBasic on the terminal.
                    transitionTo(getEnabledState(PcConnStateMachine.this));
                    return true;
                case 20:
                    Terminal seconds = (Terminal) msg.obj;
                    context.serverDisconnectBasic(seconds);
                    transitionTo(getEnabledState(PcConnStateMachine.this));
                    return true;
                case 11:
                    return true;
                default: return false;
            }
        }
    }

    public static ConnectingToBeConfirmedState getConnectingToBeConfirmedState(PcConnStateMachine sm) {
        return sm.connectingToBeConfirmedState;
    }

    public class ConnectingToBeConfirmedState extends State {
        @Override
        public void enter() {
            MirrorLogger.debug3(TAG,"ConnectingToBeConfirmedState");
            context.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3(TAG,"ConnectingToBeConfirmedState handle " + msg.what);
            Terminal terminal = null;
            // terminal stays null when obj is not a Terminal. Cases 6 and 7 pass it on as is.
            if (msg.obj instanceof Terminal) {
                terminal = (Terminal)msg.obj;
            }
            switch (msg.what) {
                case 6:
                    // On 6, the accept moves to connecting, where the 10 s timeout starts. On 7,
                    // the reject returns to enabled.
                    context.serverAcceptConnection(terminal, 1);
                    transitionTo(getConnectingState(PcConnStateMachine.this));
                    return true;
                case 7:
                    context.serverRejectConnection(terminal, 1);
                    transitionTo(getEnabledState(PcConnStateMachine.this));
                    return true;
                case 5:
                    ConnectionManagerImpl manager = ConnectionManagerImpl.getInstance();
                    boolean connected = false;
                    // Scans every group's terminals for one with this id other than the local
                    // terminal. The break ends only the inner loop, so later groups are still
                    // walked with connected already true.
                    Iterator iterator = manager.getGroups().iterator();
                    while(iterator.hasNext()) {
                        TerminalRegistry terminalRegistry = (TerminalRegistry) iterator.next();
                        Iterator<RemoteDevice> terminalIterator = terminalRegistry.getTerminals().iterator();
                        while(terminalIterator.hasNext()) {
                            RemoteDevice device = terminalIterator.next();
                            if (TextUtils.equals(device.getId(), terminal.getId()) && !device.equals(manager.getLocalTerminal())) {
                                connected = true;
                                break;
                            }
                        }
                    }
                    // An arg1 of 1 selects the accept-join path below; any other value requests a
                    // connection instead.
                    boolean isMe = msg.arg1 == 1;
                    MirrorLogger.debug3(TAG, "isCurrentTerminalConnected:" + connected + "," + isMe);
                    // If the terminal is already in a group, nothing more happens. This case never
                    // transitions, so the machine stays here until another message moves it.
                    if (!connected) {
                        IdmExtendedGroupInfo info = IdmExtendedGroupInfo.ofTerminal(terminal);
                        // Joins the group described by the terminal before acting on the pending
                        // connect.
                        ConnectionHelper.getInstance().joinGroup(info);
                        if (context.hasPendingConnect()) {
                            ConnectionManagerImpl connectionManager = ConnectionManagerImpl.getInstance();
                            if (isMe) {
                                TerminalGroup group = connectionManager.findGroupOf(terminal);
                                if (group != null) {
                                    connectionManager.acceptJoin(group, terminal);
                                }
                            } else {
                                context.getConnectManager().requestConnect(context.getPendingConnect(), terminal);
                            }
                        } else {
                            // Without a pending connect, the group is still joined, but neither an
                            // accept nor a request is sent.
                            MirrorLogger.warn3(TAG, "has no pc group");
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
