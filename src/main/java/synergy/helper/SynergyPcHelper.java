/*
 * Lets local callers hand photos, URIs, clip data and app events to a connected PC, and ask that
 * PC which apps can open a file extension. Each outgoing message first tries the PC terminal known
 * to ConnectionManagerImpl and otherwise falls back to the Lyra channel bound to the PC's device
 * id. The open-list query is a blocking request/response. getOpenListForExtension parks its caller
 * on mOpenListLock while one OpenListRequest is pending, until onOpenListResponse, a newer query
 * or clearPendingRequest wakes it. Responses are matched to requests by a random session id.
 */
package synergy.helper;

import cast.control.DeviceRegistry;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.lyra2.ChannelBinding;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;
import app.mirror.util.RandomUtils;
import app.mirror.util.SystemUtils;
import app.remote.ResourceManagerImpl;
import loadfile.LoadFileLocalHelper;
import mirror.display.DisplayManagerImpl;

import android.content.ClipData;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;

import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.GetOpenListMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.OpenListResponseMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;

import java.util.ArrayList;

public class SynergyPcHelper {
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile SynergyPcHelper sInstance = null;
    /**
     * Monitor for both mPendingRequest and the wait/notify of OpenListRequest; every access to
     * either in this class happens inside synchronized on it.
     */
    public final Object mOpenListLock = new Object();
    /**
     * At most one request is pending; a newer query replaces it.
     */
    public OpenListRequest mPendingRequest;

    /**
     * Creates the single instance lazily; the class lock is taken only while it is still null.
     */
    public static SynergyPcHelper getInstance() {
        if (sInstance == null) {
            synchronized (SynergyPcHelper.class) {
                if (sInstance == null) {
                    sInstance = new SynergyPcHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Passes the caller's package and display straight through to LoadFileLocalHelper.
     */
    public ClipData getClipData(String callingPackage, int callingDisplay) {
        return LoadFileLocalHelper.getInstance().takeLocalPhoto(callingPackage, callingDisplay);
    }

    /**
     * Removes the "source" query parameter before turning the URI into a URL string and opening a
     * direct pipe; a null URI, or any failure, is logged and gives null.
     */
    public ParcelFileDescriptor openUriForPc(Uri uri) {
        try {
            if (uri != null) {
                if (uri.getQueryParameter("source") != null) {
                    uri = ResourceManagerImpl.stripSourceParam(uri);
                }
                return ResourceManagerImpl.getInstance().openDirectPipe(ResourceManagerImpl.getInstance().toUrlString(uri), -1879048192);
            }
            throw new NullPointerException();
        } catch (Exception e) {
            MirrorLogger.warn2("SynergySdkHelperForPC", "openDirect", e);
            return null;
        }
    }

    /**
     * Sends the PC a simple event that asks it to run the cloud app, using the first transport
     * that is available.
     */
    public void notifyPcConnected() {
        final SimpleEventMessage simpleEventMessage = new SimpleEventMessage();
        simpleEventMessage.event = SimpleEventMessage.TYPE_RUN_MICLOUD_ON_PC;
        Terminal findPcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
        if (findPcTerminal != null) {
            MessageManagerImpl.get().send(simpleEventMessage, findPcTerminal, null);
            return;
        }
        // Fallback when ConnectionManagerImpl knows no PC terminal: it needs an available
        // LyraManager, a connected PC terminal and a channel binding. A missing binding returns
        // without logging, while the two other misses log which check failed.
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isAvailable()) {
            Terminal terminal = lyraManager.getPcTerminal();
            if (terminal != null && terminal.isConnected()) {
                ChannelBinding channel = DeviceRegistry.getChannelBinding(terminal.getDeviceId());
                if (channel != null) {
                    // The packet is built from the message only when the channel asks for it; no
                    // send callback or progress callback is attached.
                    channel.sendMessage(new OutgoingPacket() {
                        @Override
                        public MessageSendCallback getTarget() {
                            return null;
                        }

                        @Override
                        public PacketTransferProgressCallback getProgressCallback() {
                            return null;
                        }

                        @Override
                        public Packet getPacket() {
                            return LyraUtils.packetFromBytes(simpleEventMessage);
                        }

                        @Override
                        public int getClassType() {
                            return simpleEventMessage.getClassType();
                        }
                    });
                    return;
                }
                return;
            }
            MirrorLogger.debug3("SynergySdkHelperForPC", "0 can not find connected PC.");
            return;
        }
        MirrorLogger.debug3("SynergySdkHelperForPC", "1 can not find connected PC.");
    }

    /**
     * Does nothing unless the URI and the display manager's mirror delegate exist; the URI is
     * granted through the mirror manager for the given uid, and then the delegate sends the edit
     * message with the screen id for displayId and with appId.
     */
    public void sendUriToPc(int uid, Uri uri, String appId, int displayId) {
        if (uri != null && DisplayManagerImpl.getInstance() != null && DisplayManagerImpl.getInstance().getMirrorDelegate() != null) {
            int screenIdByDisplay = DisplayManagerImpl.getInstance().getScreenIdByDisplay(displayId);
            ArrayList<Uri> arrayList = new ArrayList<>();
            arrayList.add(uri);
            Mirror.getApp().getMirrorManager().grantUriPermissionsToPackage(arrayList, uid, Mirror.getApp().getPackageName(), SystemUtils.getCurrentUserId(), 3);
            DisplayManagerImpl.getInstance().getMirrorDelegate().sendEditMessage(uri, screenIdByDisplay, appId);
        }
    }

    /**
     * Blocks the caller for up to 60 seconds. Normalizes the extension first: "pdf" becomes
     * ".pdf", ".pdf" stays, "tar.gz" returns null at once, and a null extension throws.
     */
    public ArrayList getOpenListForExtension(String extension) {
        ArrayList waitForOptions;
        if (!extension.startsWith(".")) {
            if (extension.contains(".")) {
                return null;
            }
            extension = "." + extension;
        }
        synchronized (this.mOpenListLock) {
            OpenListRequest openListRequest = this.mPendingRequest;
            // An earlier caller still waiting is woken. It returns with whatever options it holds,
            // normally null, once this thread releases the lock by waiting.
            if (openListRequest != null) {
                openListRequest.notifyWaiter();
            }
            OpenListRequest request = new OpenListRequest(extension);
            this.mPendingRequest = request;
            // The wait inside waitForOptions releases mOpenListLock, which lets onOpenListResponse
            // and clearPendingRequest enter while this thread is blocked.
            waitForOptions = request.waitForOptions();
            // Cleared after the wait unless a newer request replaced it, so a late response for
            // this session finds no request.
            if (this.mPendingRequest == request) {
                this.mPendingRequest = null;
            }
        }
        return waitForOptions;
    }

    /**
     * Only items with a URI are granted, and a clip with no URI items sends nothing. With three
     * items of which two carry URIs, those two URIs are granted, while the delegate still gets the
     * whole ClipData.
     */
    public void sendClipData(int uid, ClipData clipData, int displayId) {
        if (clipData != null && DisplayManagerImpl.getInstance() != null && DisplayManagerImpl.getInstance().getMirrorDelegate() != null) {
            int screenIdByDisplay = DisplayManagerImpl.getInstance().getScreenIdByDisplay(displayId);
            ArrayList<Uri> arrayList = new ArrayList<>(clipData.getItemCount());
            for (int i3 = 0; i3 < clipData.getItemCount(); i3++) {
                ClipData.Item itemAt = clipData.getItemAt(i3);
                if (itemAt.getUri() != null) {
                    arrayList.add(itemAt.getUri());
                }
            }
            if (!arrayList.isEmpty()) {
                Mirror.getApp().getMirrorManager().grantUriPermissionsToPackage(arrayList, uid, Mirror.getApp().getPackageName(), SystemUtils.getCurrentUserId(), 3);
                // The delegate receives the current binder caller's uid, while the grant uses the uid passed in.
                DisplayManagerImpl.getInstance().getMirrorDelegate().sendSaveMessage(Binder.getCallingUid(), clipData, screenIdByDisplay);
            }
        }
    }

    /**
     * Runs under the lock that onResponse needs for notify; a response whose session id does not
     * match the pending request is dropped there.
     */
    public void onOpenListResponse(OpenListResponseMessage openListResponseMessage) {
        synchronized (this.mOpenListLock) {
            OpenListRequest openListRequest = this.mPendingRequest;
            if (openListRequest != null) {
                openListRequest.onResponse(openListResponseMessage);
            }
        }
    }

    /**
     * The file explorer and notes packages map to their title-update events. Any other package
     * leaves the event at the message's default but still sends the title, and a null packageName
     * throws, as a String switch does. Uses the same two transports as notifyPcConnected but stays
     * silent when no PC is found.
     */
    public void sendPackageEvent(String packageName, String title) {
        final SimpleEventMessage simpleEventMessage = new SimpleEventMessage();
        switch (packageName) {
            case "com.android.fileexplorer":
                simpleEventMessage.event = SimpleEventMessage.TYPE_UPDATE_FILE_EXPLORER_TITLE;
                break;
            case "com.miui.notes":
                simpleEventMessage.event = SimpleEventMessage.TYPE_UPDATE_NOTES_TITLE;
                break;
            default:
                break;
        }
        simpleEventMessage.strValue = title;
        Terminal findPcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
        if (findPcTerminal != null) {
            MessageManagerImpl.get().send(simpleEventMessage, findPcTerminal, null);
        } else {
            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isAvailable()) {
                Terminal terminal = lyraManager.getPcTerminal();
                if (terminal != null && terminal.isConnected()) {
                    ChannelBinding channel = DeviceRegistry.getChannelBinding(terminal.getDeviceId());
                    if (channel != null) {
                        channel.sendPacketWithOptions(new OutgoingPacket() {
                            @Override
                            public MessageSendCallback getTarget() {
                                return null;
                            }

                            @Override
                            public PacketTransferProgressCallback getProgressCallback() {
                                return null;
                            }

                            @Override
                            public Packet getPacket() {
                                return LyraUtils.packetFromBytes(simpleEventMessage);
                            }

                            @Override
                            public int getClassType() {
                                return simpleEventMessage.getClassType();
                            }
                        }, false, false);
                    }
                }
            }
        }
    }

    /**
     * Wakes and discards the pending request. Its caller then returns the options gathered so far
     * and leaves mPendingRequest alone, since the field no longer points to it.
     */
    public void clearPendingRequest() {
        synchronized (this.mOpenListLock) {
            OpenListRequest openListRequest = this.mPendingRequest;
            if (openListRequest != null) {
                openListRequest.notifyWaiter();
                this.mPendingRequest = null;
            }
        }
    }

    /**
     * Inner class, so its wait and notify use the enclosing helper's mOpenListLock; its random
     * sessionId ties a response to this request.
     */
    public class OpenListRequest {
        public final String extension;
        public ArrayList options;
        public final long sessionId = RandomUtils.nextRandomLong();

        public OpenListRequest(String extension) {
            this.extension = extension;
        }

        /**
         * Must be called while holding mOpenListLock, as getOpenListForExtension does, or wait
         * throws IllegalMonitorStateException. A trusted PC terminal gets the message with the
         * session id passed to send; otherwise the session id is set on the message and it goes
         * over the Lyra channel. With no available LyraManager or connected PC terminal it returns
         * null without waiting.
         */
        public ArrayList waitForOptions() {
            final GetOpenListMessage getOpenListMessage = new GetOpenListMessage();
            getOpenListMessage.extension = this.extension;
            RemoteDevice findPcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
            if (findPcTerminal != null && findPcTerminal.isTrusted()) {
                MessageManagerImpl.get().send(getOpenListMessage, this.sessionId, findPcTerminal);
            } else {
                LyraManager lyraManager = LyraManager.getInstance();
                if (lyraManager == null || !lyraManager.isAvailable()) {
                    return null;
                }
                Terminal terminal = lyraManager.getPcTerminal();
                if (terminal == null || !terminal.isConnected()) {
                    return null;
                }
                ChannelBinding channel = DeviceRegistry.getChannelBinding(terminal.getDeviceId());
                if (channel != null) {
                    getOpenListMessage.setSessionId(this.sessionId);
                    channel.sendPacketWithOptions(new OutgoingPacket() {
                        @Override
                        public MessageSendCallback getTarget() {
                            return null;
                        }

                        @Override
                        public PacketTransferProgressCallback getProgressCallback() {
                            return null;
                        }

                        @Override
                        public Packet getPacket() {
                            return LyraUtils.packetFromBytes(getOpenListMessage);
                        }

                        @Override
                        public int getClassType() {
                            return getOpenListMessage.getClassType();
                        }
                    }, false, false);
                }
            }
            // Woken by onResponse or notifyWaiter, or gives up after 60 seconds.
            try {
                // The wait ends on notify, after 60000 ms, or on an interrupt, which is swallowed;
                // in every case the current options, possibly null, are returned.
                SynergyPcHelper.getLock(SynergyPcHelper.this).wait(60000L);
            } catch (InterruptedException unused) {
            }
            return this.options;
        }

        /**
         * Needs the lock, which onOpenListResponse holds. Only a response carrying this request's
         * session id stores its options and wakes the waiter; others are ignored.
         */
        public void onResponse(OpenListResponseMessage openListResponseMessage) {
            if (openListResponseMessage != null && openListResponseMessage.getSessionId() == this.sessionId) {
                try {
                    this.options = openListResponseMessage.options;
                    SynergyPcHelper.getLock(SynergyPcHelper.this).notify();
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                } catch (Throwable th) {
                    // If anything else is thrown, the waiter is still notified before the
                    // throwable propagates.
                    try {
                        SynergyPcHelper.getLock(SynergyPcHelper.this).notify();
                    } catch (IllegalMonitorStateException e2) {
                        e2.printStackTrace();
                    }
                    throw th;
                }
            }
        }

        /**
         * getOpenListForExtension and clearPendingRequest call this with the lock held; without
         * it, notify fails with IllegalMonitorStateException, which is only logged.
         */
        public void notifyWaiter() {
            try {
                SynergyPcHelper.getLock(SynergyPcHelper.this).notify();
            } catch (IllegalMonitorStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static accessor the inner request uses to reach the shared monitor.
     */
    public static Object getLock(SynergyPcHelper synergyPcHelper) {
        return synergyPcHelper.mOpenListLock;
    }
}
