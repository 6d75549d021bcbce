/*
 * Coordinates client connections on the main looper with two states, disabled and enabled. Enabled
 * owns two SingleConnectStateMachine children, one for car endpoints and a default one. It
 * forwards connect, disconnect and invitation messages to the child picked by Terminal kind or by
 * endpoint device type. Discovery runs through message 11, and requestStartDiscovery keeps at most
 * one copy pending; a targeted discovery on a non-pad arms a 60 s timeout as message 13. The
 * lookup methods return null unless the machine is enabled.
 */
package privotor;

import android.os.Looper;
import android.os.Message;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.NfcConnectManager;

import idm.AbstractIdmService;
import idm.IdmManager;

import java.util.Objects;

import app.mirror.util.DeviceUtils2;

public class ClientConnectStateMachine extends StateMachine {
    public final IdmManager context;
    public final DisabledState disabledState;
    public final EnabledState enabledState;

    /**
     * The states are siblings with no parent, so any message a state returns false for goes down
     * the unhandled path. The owner must start this machine before it handles messages.
     */
    public ClientConnectStateMachine(IdmManager context) {
        super("CliBasicConnStateMachine", Looper.getMainLooper());
        this.context = context;
        this.disabledState = new DisabledState();
        // Building EnabledState creates and starts both children here, so they run and sit idle
        // even while this machine is disabled.
        this.enabledState = new EnabledState(context);
        addState(disabledState);
        addState(enabledState);
        setInitialState(disabledState);
    }

    /**
     * A Terminal that is both a pad car and an Android phone goes to the car machine, because that
     * test runs first.
     */
    public SingleConnectStateMachine selectMachine(Terminal device) {
        if (getCurrentState() != enabledState) {
            return null;
        }
        if (device.isPadCar()) {
            return enabledState.carMachine;
        } else if (device.isAndroidPhone()) {
            return enabledState.defaultMachine;
        } else {
            return null;
        }
    }

    /**
     * Tries the default machine's target before the car machine's, comparing the endpoint id hash
     * with the device id. A child keeps its last target after disconnecting, so a match does not
     * prove a live connection.
     */
    public AbstractIdmService.IdmClientService findMatchingTarget(Terminal device) {
        if (getCurrentState() != enabledState) {
            return null;
        }
        final AbstractIdmService.IdmClientService service = enabledState.defaultMachine.getTarget();
        if (matchesDevice(service, device)) {
            return service;
        }
        final AbstractIdmService.IdmClientService carService = enabledState.carMachine.getTarget();
        if (matchesDevice(carService, device)) {
            return carService;
        }
        return null;
    }

    /**
     * Checks the machines in the same order as findMatchingTarget, but matches on service id.
     */
    public AbstractIdmService.IdmClientService findTargetById(String serviceId) {
        if (getCurrentState() != enabledState) {
            return null;
        }
        final AbstractIdmService.IdmClientService service = enabledState.defaultMachine.getTarget();
        if (matchesId(service, serviceId)) {
            return service;
        }
        final AbstractIdmService.IdmClientService carService = enabledState.carMachine.getTarget();
        if (matchesId(carService, serviceId)) {
            return carService;
        }
        return null;
    }

    public EnabledState getEnabledState() {
        return enabledState;
    }

    /**
     * && binds tighter than ||, so this is true when the machine is disabled or when both children
     * are idle. One busy child makes it false.
     */
    public boolean isIdle() {
        return getCurrentState() != enabledState
                || enabledState.carMachine.getCurrentState() == enabledState.carMachine.getIdleState()
                && enabledState.defaultMachine.getCurrentState() == enabledState.defaultMachine.getIdleState();
    }

    public boolean matchesDevice(AbstractIdmService.IdmClientService service, Terminal device) {
        return service != null && Objects.equals(service.getEndpoint().getIdhash(), device.getId());
    }

    public boolean matchesId(AbstractIdmService.IdmClientService service, String serviceId) {
        return service != null && Objects.equals(service.getServiceId(), serviceId);
    }

    /**
     * Only removes a queued or delayed message 11; a discovery that is already running is not
     * stopped.
     */
    public void cancelStartDiscovery() {
        if (hasMessages(11)) {
            MirrorLogger.warn3("CliBasicConnStateMachine", " remove MSG_START_DISCOVERY");
            removeMessages(11);
            return;
        }
        MirrorLogger.warn3("CliBasicConnStateMachine", " no need remove MSG_START_DISCOVERY");
    }

    /**
     * Refuses while NfcConnectManager reports an accepted client. Only one message 11 may be
     * pending: a later request is dropped even if its delay is shorter, so the first request's
     * timing stands. The message carries no object, so on a non-pad, startDiscovery takes its
     * background target-update path.
     */
    public void requestStartDiscovery(String reason, long delayMillis) {

        if (!NfcConnectManager.getInstance().hasNoAcceptedClient()) {
            MirrorLogger.error3("CliBasicConnStateMachine", "client in invitation, ignore start discovery");
            return;
        }

        if (!hasMessages(11)) {
            if (delayMillis > 0L) {
                MirrorLogger.debug3("CliBasicConnStateMachine", reason + "send MSG_START_DISCOVERY delay");
                sendMessageDelayed(11, delayMillis);
                return;
            }

            MirrorLogger.debug3("CliBasicConnStateMachine", reason + "send MSG_START_DISCOVERY");
            sendMessage(11);
            return;
        }
        MirrorLogger.warn3("CliBasicConnStateMachine", reason + "already has MSG_START_DISCOVERY");
    }


    /**
     * Initial state. It consumes messages 1, 2 and 11 and leaves every other message unhandled.
     */
    public class DisabledState extends State {
        @Override
        public void enter() {
            MirrorLogger.debug3("CliBasicConnStateMachine", "DisabledState");
            context.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case 1:
                    transitionTo(enabledState);
                    // transitionTo takes effect after processMessage returns, and the queued 11 is
                    // handled later. So the 11 reaches EnabledState and starts discovery instead
                    // of initialising IDM.
                    requestStartDiscovery("", 0L);
                    return true;
                case 2:
                    return true;
                case 11: // MSG_START_DISCOVERY
                    MirrorLogger.info3("CliBasicConnStateMachine", "MSG_START_DISCOVERY in DisabledState");
                    // While disabled, a discovery request only asks IdmManager to check and
                    // initialise IDM; no transition happens.
                    context.checkAndInitIdm();
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Owns the two children for the whole life of the machine. Leaving this state does not stop
     * them; it only sends them message 2.
     */
    public class EnabledState extends State {
        public final SingleConnectStateMachine carMachine;
        public final SingleConnectStateMachine defaultMachine;

        /**
         * The context parameter shadows the outer field, but the outer constructor passes its own
         * context, so both refer to the same object.
         */
        public EnabledState(IdmManager context) {
            defaultMachine = new SingleConnectStateMachine(context);
            carMachine = new SingleConnectStateMachine(context);
            defaultMachine.start();
            carMachine.start();
        }

        public SingleConnectStateMachine getCarMachine() {
            return carMachine;
        }


        /**
         * Routes by endpoint device type before the child processes the message, so each busy
         * check sees the other child as it is at this moment. Discovery and its pending or
         * deferred timeout stop when a car service arrives on a non-pad, or on a pad while the
         * default machine is busy. A non-car service stops them only if the car machine is busy.
         * Example: on a pad with both children idle, a car service is forwarded and discovery
         * keeps running.
         */
        public void dispatchMessage(int what, AbstractIdmService.IdmClientService service) {
            // device type 5 is handled by the car machine
            if (service.getEndpoint().getDeviceType() == 5) {
                carMachine.sendMessage(what, service);
                if (DeviceUtils2.isNotPad()) {
                    removeMessages(13);
                    removeDeferredMessages(13);
                    context.clientStopDiscovery();
                } else if (defaultMachine.getCurrentState() != defaultMachine.getIdleState()) {
                    removeMessages(13);
                    removeDeferredMessages(13);
                    context.clientStopDiscovery();
                }
            } else {
                defaultMachine.sendMessage(what, service);
                if (carMachine.getCurrentState() != carMachine.getIdleState()) {
                    removeMessages(13);
                    removeDeferredMessages(13);
                    context.clientStopDiscovery();
                }
            }
        }

        /**
         * A String hashId sets the target and re-arms the 60 s timeout; removing pending and
         * deferred 13s first leaves exactly one. Any other value, including the null sent by
         * requestStartDiscovery, runs a named background task. That task refreshes the target id
         * hash and sets the target device only if one is found.
         */
        public void startDiscovery(Object hashId) {
            if (DeviceUtils2.isNotPad()) {
                if (hashId instanceof String) {
                    context.setTargetIdHash((String) hashId);
                    context.clientStartDiscovery(false, true);
                    removeMessages(13);
                    removeDeferredMessages(13);
                    // discovery timeout
                    sendMessageDelayed(13, 60000L);
                } else {
                    Mirror.runNamedTask("IDMManager-updateTargetIdHash", () -> {
                        context.updateTargetIdHash();
                        if (context.getTargetIdHashValue() != null) {
                            context.setTargetDevice(context.getTargetIdHashValue(), context.getTargetName());
                        } else {
                            MirrorLogger.info3("CliBasicConnStateMachine", "skip discovery for phone");
                        }
                    });
                }
            } else {
                MirrorLogger.info3("CliBasicConnStateMachine", "apiClientStartDiscovery for pad");
                // Falls back to clientStartDiscovery(true, false) when there is no car network,
                // discovery is restricted or the isMisInstalled check fails. Otherwise it stops
                // any running discovery and starts again with (true, true).
                if (context.getCarNetworkValue() == null || DeviceUtils2.isDiscoveryRestricted() || !context.isMisInstalled()) {
                    MirrorLogger.info3("CliBasicConnStateMachine", "apiClientStartDiscovery for pad,return");
                    context.clientStartDiscovery(true, false);
                } else if (context.isDiscovering()) {
                    MirrorLogger.info3("CliBasicConnStateMachine", "apiClientStartDiscovery for pad,isDiscovering");
                    context.clientStopDiscovery();
                    context.clientStartDiscovery(true, true);
                } else {
                    MirrorLogger.info3("CliBasicConnStateMachine", "apiClientStartDiscovery for pad,not discovering");
                    context.clientStartDiscovery(true, true);
                }
            }
        }

        /**
         * On a pad, message 13 is consumed with no effect.
         */
        public void onDiscoveryTimeout() {
            if (DeviceUtils2.isNotPad()) {
                MirrorLogger.info3("CliBasicConnStateMachine", "discovery timeout, stop now. target id hash is " + context.getTargetIdHashValue());
                context.clientStopDiscovery();
            }
        }

        @Override
        public void enter() {
            MirrorLogger.debug3("CliBasicConnStateMachine", "EnabledState");
            context.checkAndStartMonitor();
        }

        @Override
        public boolean processMessage(Message message) {
            MirrorLogger.debug3("CliBasicConnStateMachine", "EnabledState process " + message.what);
            switch (message.what) {
                // A child in connecting or connected drops to idle on message 2; an idle child
                // leaves it unhandled.
                case 2:
                    transitionTo(disabledState);
                    carMachine.sendMessage(2);
                    defaultMachine.sendMessage(2);
                    return true;

                case 301:
                case 303: {
                    // obj must be a Terminal. selectMachine's state check passes because this code
                    // runs inside EnabledState.
                    SingleConnectStateMachine machine = selectMachine((Terminal) message.obj);
                    if (machine != null) {
                        machine.sendMessage(message.what, message.obj);
                    }
                    return true;
                }

                case 201:
                case 202: {
                    SingleConnectStateMachine machine = selectMachine((Terminal) message.obj);
                    if (machine != null) {
                        machine.sendMessage(message.what, message.obj);
                    }
                    return true;
                }
                case 101:
                case 102:
                    // obj must be an IdmClientService with an endpoint; routing uses its device
                    // type, not a Terminal.
                    dispatchMessage(message.what, (AbstractIdmService.IdmClientService) message.obj);
                    return true;
                case 11: // MSG_START_DISCOVERY
                    MirrorLogger.info3("CliBasicConnStateMachine", "MSG_START_DISCOVERY in EnabledState");
                    startDiscovery(message.obj);
                    return true;
                case 12:
                    // Stops discovery and cancels any pending or deferred timeout.
                    context.clientStopDiscovery();
                    removeMessages(13);
                    removeDeferredMessages(13);
                    return true;
                case 13:
                    onDiscoveryTimeout();
                    return true;
                default:
                    break;
            }
            return false;
        }
    }
}
