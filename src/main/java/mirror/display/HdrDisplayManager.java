/*
 * Sends HDR and P3 color-mode requests for one mirror display to SurfaceFlinger as raw binder
 * transactions, and relays HDR transfer changes back to that display. Requests become messages on
 * a private HandlerThread, so the binder calls run off the caller's thread and in request order.
 * startHandler must run first: requests made while no handler exists are dropped. lock guards
 * handler, handlerThread and display across threads, and stopHandler ends the thread and clears
 * display so no later status reaches it.
 */
package mirror.display;

import android.gui.IHdrTransferListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.ServiceManager;
import android.util.Log;

import com.xiaomi.mirror.MirrorLogger;

public class HdrDisplayManager {

    /**
     * Serves both as the log tag and as the HandlerThread name.
     */
    public final String tag = "HyperOsDisplayManager";

    public Handler handler = null;
    public HandlerThread handlerThread = null;
    public final Object lock = new Object();
    /**
     * Read by the handler thread and the binder callback; cleared by stopHandler.
     */
    public MirrorDisplay display;

    /**
     * Read when each message is handled, not when it is posted, and compared with the name
     * SurfaceFlinger reports in HDR callbacks.
     */
    public String displayName;

    public HdrDisplayManager(MirrorDisplay display) {
        this.display = display;
    }

    /**
     * Quits the thread if stopHandler never ran before the object is collected.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }

    /**
     * Message codes handled by HdrHandler.
     */
    private static final int NOTIFY_P3_START = 0;
    private static final int NOTIFY_P3_STOP = 1;
    private static final int NOTIFY_HDR_START = 2;
    private static final int SEND_HDR_STATUS = 3;
    private static final int NOTIFY_HDR_STOP = 4;

    /**
     * Writes the interface token, the on flag, the display name and the listener's binder, then
     * transacts with code 960 directly. listener must be an IInterface. Any failure, including a
     * remote exception, is only logged, and both parcels are recycled in every case.
     */
    public final void notifySurfaceFlingerHdr(int on, String displayName, Object listener) {
        final int ISURFACE_COMPOSER_DIAGNOSTIC_SET_MAX_HDR_FOR_DISPLAY = 960;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            IBinder flinger = ServiceManager.getServiceOrThrow("SurfaceFlinger");
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeInt(on);
            data.writeString(displayName);
            data.writeStrongBinder(((IInterface) listener).asBinder());

            flinger.transact(
                    ISURFACE_COMPOSER_DIAGNOSTIC_SET_MAX_HDR_FOR_DISPLAY, data, reply, 0);
            MirrorLogger.info3(tag, " notifySurfaceFlingerHdr " + flinger + " displayName: " + displayName + "  value: " + on);
            // Rethrows an exception written by the remote side so the catch below logs it.
            reply.readException();
        } catch (Exception ex) {
            MirrorLogger.info3(tag, " notifySurfaceFlingerHdr " + Log.getStackTraceString(ex));
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Unlike the HDR call, uses transact code 900 and carries 31024 as the first int of the
     * payload, followed by the flag and the display name.
     */
    public final void notifySurfaceFlingerP3(int on, String displayName) {
        final int ISURFACE_COMPOSER_DIAGNOSTIC_SET_MAX_P3_FOR_DISPLAY = 31024;

        final int ISURFACE_COMPOSER_CUSTOM_CMD = 900;

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            IBinder flinger = ServiceManager.getServiceOrThrow("SurfaceFlinger");
            data.writeInterfaceToken("android.ui.ISurfaceComposer");
            data.writeInt(ISURFACE_COMPOSER_DIAGNOSTIC_SET_MAX_P3_FOR_DISPLAY);
            data.writeInt(on);
            data.writeString(displayName);

            flinger.transact(
                    ISURFACE_COMPOSER_CUSTOM_CMD, data, reply, 0);
            MirrorLogger.info3(tag, " notifySurfaceFlingerP3 " + flinger + " displayName: " + displayName + "  value: " + on);
            reply.readException();
        } catch (Exception ex) {
            MirrorLogger.info3(tag, " notifySurfaceFlingerP3 " + Log.getStackTraceString(ex));
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    public void requestHdrStart(){
        // Checking handler and sending under the same lock as stopHandler keeps a request from
        // reaching a thread that is quitting.
        synchronized (lock) {
            if (handler != null) {
                Message message = Message.obtain();
                message.what = NOTIFY_HDR_START;
                handler.sendMessage(message);
            }
        }
    }

    public void requestHdrStop(){
        synchronized (lock) {
            if (handler != null) {
                Message message = Message.obtain();
                message.what = NOTIFY_HDR_STOP;
                handler.sendMessage(message);
            }
        }
    }

    public void requestP3Start(){
        synchronized (lock) {
            if (handler != null) {
                Message message = Message.obtain();
                message.what = NOTIFY_P3_START;
                handler.sendMessage(message);
            }
        }
    }

    public void requestP3Stop(){
        synchronized (lock) {
            if (handler != null) {
                Message message = Message.obtain();
                message.what = NOTIFY_P3_STOP;
                handler.sendMessage(message);
            }
        }
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Does nothing if a handler already exists; the handler is bound to the new thread's looper.
     */
    public void startHandler() {
        MirrorLogger.debug3(tag, "start");
        synchronized (lock) {
            if (handler == null) {
                handlerThread = new HandlerThread(tag);
                handlerThread.start();
                handler = new HdrHandler(handlerThread.getLooper());
            }
        }
    }

    public void stopHandler() {
        MirrorLogger.debug3(tag, "stop begin");
        synchronized (lock) {
            // Clearing handler under lock stops new requests from being queued; quitSafely still
            // handles messages already due.
            if (handler != null) {
                handler = null;
                handlerThread.quitSafely();
                handlerThread = null;
            }
            // Status forwarding through display ends here, not at an HDR stop, so a later HDR
            // start on this display still reports.
            display = null;
        }
        MirrorLogger.debug3(tag, "stop end");
    }

    /**
     * Created lazily on the handler thread and reused across HDR starts until an HDR stop clears
     * it.
     */
    public IHdrTransferListener.Stub hdrListener = null;

    public class HdrHandler extends Handler {
        public HdrHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The hash code tells apart handler instances across stop and restart cycles.
            MirrorLogger.debug3(tag+"@" + this.hashCode(), "handleMessage-" + msg.what);
            try {
                switch (msg.what) {
                    case NOTIFY_P3_START:
                        // Notify SurfaceFlinger
                        MirrorLogger.info3(tag, "NOTIFY_P3_START");
                        notifySurfaceFlingerP3(1, displayName);
                        break;

                    case NOTIFY_P3_STOP:
                        // Notify SurfaceFlinger
                        MirrorLogger.info3(tag, "NOTIFY_P3_STOP");
                        notifySurfaceFlingerP3(0, displayName);
                        break;

                    case NOTIFY_HDR_START:
                        // Listen for HDR transfer changes
                        if (hdrListener == null) {
                            // Callbacks arrive on a binder thread. display is read once into a
                            // local so that stopHandler clearing it between the check and the call
                            // cannot cause a null dereference.
                            hdrListener = new IHdrTransferListener.Stub() {
                                @Override
                                public void onHdrTransferChanged(String name, int transfer) {
                                    MirrorLogger.debug3(tag, "onHdrTransferChanged name " + name + " mDisplayName " + displayName + " event " + transfer);
                                    MirrorDisplay currentDisplay = display;
                                    if (currentDisplay != null && displayName != null && name != null && displayName.equals(name)) {
                                        // Passes one above the reported transfer, so 0 becomes 1;
                                        // SEND_HDR_STATUS passes arg1 unchanged.
                                        currentDisplay.notifyHdrStatus(transfer + 1);
                                    }
                                }
                            };
                        }

                        // Notify SurfaceFlinger
                        MirrorLogger.info3(tag, "NOTIFY_HDR_START " + hdrListener);
                        notifySurfaceFlingerHdr(1, displayName, hdrListener);
                        break;

                    case SEND_HDR_STATUS:
                        int status_transfer = msg.arg1;

                        MirrorLogger.info3(tag, "SEND_HDR_STATUS colorTransfer " + status_transfer);

                        // display is cleared by stopHandler, so status messages handled after it
                        // are skipped.
                        if (display != null) {
                            display.notifyHdrStatus(status_transfer);
                        }

                        break;


                    case NOTIFY_HDR_STOP:
                        // Notify SurfaceFlinger
                        MirrorLogger.info3(tag, "NOTIFY_HDR_STOP");

                        // The listener registered at start is passed back with the stop flag.
                        notifySurfaceFlingerHdr(0, displayName, hdrListener);

                        // After this, the listener is rebuilt on the next HDR start.
                        hdrListener = null;
                        break;
                }
            } catch (Exception e) {
                // Exceptions are rethrown unchecked on the handler thread, carrying only the
                // original message text.
                throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
            }
        }
    }
}
