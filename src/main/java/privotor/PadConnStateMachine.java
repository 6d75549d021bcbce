/*
 * Tracks a pad's basic connection with an Android hierarchical state machine on the main looper.
 * Disabled is the initial state, and connected is a child of enabled. Messages ConnectedState does
 * not handle (returns false for) pass up to EnabledState, so enabled's transitions also apply
 * while connected. Every state's enter calls context.checkAndStartMonitor, and connectedId holds
 * the terminal id that later 20 and 21 messages must match.
 */
package privotor;

import android.os.Looper;
import android.os.Message;

import com.android.internal.util.State;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;

import idm.IdmManager;

public class PadConnStateMachine extends BaseConnectStateMachine {

    private static final String TAG = "SrvPadBasicConnStateMachine";

    public final DisabledState disabledState = new DisabledState();
    public final EnabledState enabledState = new EnabledState();
    public final ConnectedState connectedState = new ConnectedState();

    public PadConnStateMachine(IdmManager idm) {
        super("SrvPadBasicConnStateMachine", Looper.getMainLooper(), idm);
        addState(disabledState);
        addState(enabledState);
        // Making connected a child of enabled routes its unhandled messages, such as 2, to
        // EnabledState.
        addState(connectedState, enabledState);
        setInitialState(disabledState);
    }

    public boolean isEnabledOrDisabled() {
        // getCurrentState returns the innermost state, so this is false while connected.
        return getCurrentState() == enabledState || getCurrentState() == disabledState;
    }

    public class ConnectedState extends State {
        public String connectedId = "";
        @Override
        public void enter() {
            MirrorLogger.debug3(TAG,"ConnectedState");
            context.checkAndStartMonitor();
        }


        public void setConnectedId(String sId) {
            connectedId = sId;
        }

        @Override
        public boolean processMessage(Message msg) {
            MirrorLogger.debug3(TAG,"ConnectedState handle " + msg.what);
            switch (msg.what) {
                case 20: {
                    Terminal terminal = (Terminal) msg.obj;
                    // Only a 20 for the stored terminal disconnects and clears the id. A 20 for
                    // any other terminal is still consumed, so it never reaches EnabledState.
                    if (terminal.getId().equals(connectedId)) {
                        context.serverDisconnectBasic(terminal);
                        connectedId = "";
                        transitionTo(getEnabledState(PadConnStateMachine.this));
                    }
                    return true;
                }
                case 21: {
                    Terminal terminal = (Terminal) msg.obj;
                    // A matching 21 returns to enabled without calling serverDisconnectBasic and
                    // leaves connectedId set. A non-matching 21 is consumed too.
                    if (terminal.getId().equals(connectedId)) {
                        transitionTo(getEnabledState(PadConnStateMachine.this));
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }
    }

    public static EnabledState getEnabledState(PadConnStateMachine sm) {
        return sm.enabledState;
    }

    public static DisabledState getDisabledState(PadConnStateMachine sm) {
        return sm.disabledState;
    }

    public static ConnectedState getConnectedState(PadConnStateMachine sm) {
        return sm.connectedState;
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
                    transitionTo(getEnabledState(PadConnStateMachine.this));
                    return true;
                // 2 is consumed here, so a disable while already disabled does nothing.
                case 2:
                    return true;
                case 11:
                    // 11 calls checkAndInitIdm only in this state. EnabledState consumes 11
                    // without acting.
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
                    transitionTo(getDisabledState(PadConnStateMachine.this));
                    return true;
                case 4:
                    Terminal pad = (Terminal) msg.obj;
                    // The id must be stored before the transition so ConnectedState can match
                    // later 20 and 21 messages. A 4 arriving while connected also reaches here and
                    // replaces the id.
                    getConnectedState(PadConnStateMachine.this).setConnectedId(pad.getId());
                    transitionTo(getConnectedState(PadConnStateMachine.this));
                    return true;
                case 11:
                    return true;
                default:
                    return false;
            }
        }
    }
}
