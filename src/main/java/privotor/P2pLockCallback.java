/*
 * Relays a Wi-Fi open result into the state machine: success posts MSG_SERVER_ACCEPT_CONNECT,
 * failure posts message 106, each carrying currentTerminal as read when the callback fires.
 */
package privotor;

import app.common.WifiOpenController;

public class P2pLockCallback implements WifiOpenController.OpenCallback {

    private final PrivoTorStateMachine stateMachine;

    public P2pLockCallback(PrivoTorStateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    @Override
    public void onSuccess() {
        stateMachine.sendMessage(PrivoTorStateMachine.MSG_SERVER_ACCEPT_CONNECT, stateMachine.currentTerminal);
    }

    @Override
    public void onFailure() {
        stateMachine.sendMessage(106, stateMachine.currentTerminal);
    }
}
