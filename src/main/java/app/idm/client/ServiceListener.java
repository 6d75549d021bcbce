package app.idm.client;

import app.idm.code.ConnectCode;

/**
 * ServiceListener.
 *
 * ServiceListener is used to listen to the service status.
 */
public interface ServiceListener {

    /**
     * onOpen - ServiceListener onOpen callback.
     */
    void onOpen();

    /**
     * onClose - ServiceListener onClosed callback.
     */
    void onClose();

    /**
     * onMessage - ServiceListener onMessage callback.
     *
     * @param event ConnectCode for this event
     */
    void onMessage(ConnectCode event);
}
