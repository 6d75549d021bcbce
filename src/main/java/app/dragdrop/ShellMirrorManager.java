/*
 * Passes three notifications from this app to a shell-side delegate: open and close calls carrying
 * an int type, and changes to a remote device's working info. The constructor picks a backend from
 * the mirror interface version: version 1 or lower uses DefaultBackend, which fetches the delegate
 * from the main service on each call, and anything higher uses BinderBackend, which binds to a
 * service in the systemui package. BinderBackend queues calls made while unbound, rebinds with
 * growing delays, and replays the queue once connected; stop closes the backend and drops what is
 * queued.
 */
package app.dragdrop;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.IShellMirrorDelegate;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDeviceWorkingInfo;

import java.util.ArrayList;

import app.mirror.util.DeviceUtils2;

public class ShellMirrorManager {
    /**
     * Fixed at construction; every public method below forwards to it.
     */
    public final ShellMirrorBackend backend;

    /**
     * Holds no state; a missing delegate or a failed call is logged and the notification is
     * dropped, never queued.
     */
    public static class DefaultBackend implements ShellMirrorBackend {
        public DefaultBackend() {
        }

        @Override
        public void notifyOpenGarviZoApp(int type) {
            try {
                // Looked up again on every call, so a delegate registered later is picked up
                // without any reconnect.
                IShellMirrorDelegate shellMirrorDelegate = Mirror.getMainService().getShellMirrorDelegate();
                if (shellMirrorDelegate != null) {
                    shellMirrorDelegate.notifyOpenGarviZoApp(type);
                } else {
                    MirrorLogger.error3("ShellMirrorManager", "ShellMirrorManagerServiceManagerImpl::notifyOpenGarviZoApp framework unregister service !!!");
                }
            } catch (NoSuchMethodError | RemoteException e) {
                // NoSuchMethodError is caught with RemoteException so a framework whose delegate
                // lacks this method only logs.
                MirrorLogger.error3("ShellMirrorManager", "ShellMirrorManagerServiceManagerImpl::notifyOpenGarviZoApp framework error:" + e.getMessage());
            }
        }

        @Override
        public void notifyCloseGarviZoApp(int type) {
            try {
                IShellMirrorDelegate centralSurfacesController = Mirror.getMainService().getShellMirrorDelegate();
                if (centralSurfacesController != null) {
                    centralSurfacesController.notifyCloseGarviZoApp(type);
                } else {
                    MirrorLogger.error3("ShellMirrorManager", "ShellMirrorManagerServiceManagerImpl::notifyCloseGarviZoApp framework unregister service !!!");
                }
            } catch (NoSuchMethodError | RemoteException e) {
                MirrorLogger.error3("ShellMirrorManager", "ShellMirrorManagerServiceManagerImpl::notifyCloseGarviZoApp framework error:" + e.getMessage());
            }
        }

        @Override
        public void notifyRemoteDeviceWorkingInfoChanged(RemoteDeviceWorkingInfo remoteDeviceWorkingInfo) {
            try {
                IShellMirrorDelegate centralSurfacesController = Mirror.getMainService().getShellMirrorDelegate();
                if (centralSurfacesController != null) {
                    centralSurfacesController.notifyRemoteDeviceWorkingInfoChanged(remoteDeviceWorkingInfo);
                } else {
                    MirrorLogger.error3("ShellMirrorManager", "ShellMirrorManagerServiceManagerImpl::notifyRemoteDeviceWorkingInfoChanged framework unregister service !!!");
                }
            } catch (NoSuchMethodError | RemoteException e) {
                MirrorLogger.error3("ShellMirrorManager", "ShellMirrorManagerServiceManagerImpl::notifyRemoteDeviceWorkingInfoChanged framework error:" + e.getMessage());
            }
        }

        @Override
        public void close() {
            // Nothing to release, since this backend never binds.
            MirrorLogger.error3("ShellMirrorManager", "closeService do nothing");
        }
    }

    /**
     * State shared between binder callbacks, main-handler posts and callers: delegate is null
     * whenever unbound, pendingTasks holds calls made meanwhile, and generation lets close cancel
     * retries already posted.
     */
    public static class BinderBackend implements ShellMirrorBackend {

        public IShellMirrorDelegate delegate;
        /**
         * Runs when the bound service's process dies; clearing delegate makes the next calls queue
         * instead of failing.
         */
        public final IBinder.DeathRecipient deathRecipient = () -> {
            MirrorLogger.debug3("ShellMirrorManager", "server died");
            this.delegate = null;
            this.scheduleReconnect();
        };
        public final ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                MirrorLogger.debug3("ShellMirrorManager", "onServiceConnected");
                // Wraps the binder as the AIDL interface; calls made from now on go straight to
                // it.
                delegate = IShellMirrorDelegate.Stub.asInterface(iBinder);
                try {
                    // The death link comes before the flush; if linking throws, the method returns
                    // and queued calls are not replayed here.
                    iBinder.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    MirrorLogger.error3("ShellMirrorManager", "linkToDeath:" + e);
                    return;
                }
                // Drains calls queued while unbound, in the order they were made.
                flushPendingTasks();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                MirrorLogger.debug3("ShellMirrorManager", "onServiceDisconnected");
                delegate = null;
                scheduleReconnect();
            }

            // Binding-died and null-binding are handled like a disconnect: delegate cleared and a
            // rebind scheduled.
            @Override
            public void onBindingDied(ComponentName name) {
                ServiceConnection.super.onBindingDied(name);
                MirrorLogger.debug3("ShellMirrorManager", "onBindingDied");
                delegate = null;
                scheduleReconnect();
            }

            @Override
            public void onNullBinding(ComponentName name) {
                ServiceConnection.super.onNullBinding(name);
                MirrorLogger.debug3("ShellMirrorManager", "onNullBinding");
                delegate = null;
                scheduleReconnect();
            }
        };
        /**
         * Rebind attempts made in the current round; it also sets the next delay in seconds.
         */
        public int retryCount = 0;
        /**
         * True while the counter reset is pending, so calls after the fifth attempt post only one
         * reset.
         */
        public boolean retryScheduled = false;
        /**
         * Bumped by close; a retry posted earlier compares its captured value and quits on
         * mismatch.
         */
        private volatile int generation = 0;
        /**
         * Created on the first queued call and guarded by pendingLock when added to or drained.
         */
        public ArrayList<PendingTask> pendingTasks;
        public final Object pendingLock = new Object();

        /**
         * Posts the bind to the app's main handler rather than running it on the calling thread;
         * BIND_AUTO_CREATE starts the service if it is not running.
         */
        public BinderBackend() {
            Mirror.getApp().getMainHandler().post(() -> {
                Intent intent = new Intent();
                intent.setPackage("com.android.systemui");
                intent.setAction("com.android.wm.shell.action.SHELL_MIRROR_DELEGATE_SERVICE");
                Mirror.getApp().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            });
        }

        // Rebinds after a delay that grows with each attempt; after five attempts the counter is reset ten seconds later.
        public final void scheduleReconnect() {
            // Worked delays: with retryCount 0 the attempt runs at once, then 1000, 2000, 3000 and
            // 4000 ms as each run increments the counter; calls made before a run fires reuse the
            // same delay.
            if (this.retryCount < 5) {
                final int gen = this.generation;
                Mirror.getApp().getMainHandler().postDelayed(() -> {
                    // A close since scheduling makes this attempt do nothing. A connection that
                    // came up meanwhile replays what is still queued instead of being bound again.
                    if (gen != this.generation) {
                        return;
                    }
                    if (this.delegate != null) {
                        flushPendingTasks();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setPackage("com.android.systemui");
                    intent.setAction("com.android.wm.shell.action.SHELL_MIRROR_DELEGATE_SERVICE");
                    Mirror.getApp().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                    // Counted only after a bind is actually issued, so runs that return early do
                    // not use up attempts.
                    ++this.retryCount;
                    MirrorLogger.debug3("ShellMirrorManager", "retryConnection:" + this.retryCount);
                }, this.retryCount * 1000L);
            } else {
                // Once five binds have been issued no bind is posted; the reset itself binds
                // nothing, so binding resumes only when a later call or callback schedules again,
                // starting at delay 0.
                if (this.retryScheduled) {
                    return;
                }

                this.retryScheduled = true;
                Mirror.getApp().getMainHandler().postDelayed(() -> {
                    this.retryCount = 0;
                    this.retryScheduled = false;
                }, 10000L);
            }
        }

        // Replays the calls that were queued while the service was not bound.
        public final void flushPendingTasks() {
            // Only the copy and clear hold the lock, so calls queued during replay land in the
            // emptied list rather than being replayed twice.
            if (pendingTasks != null && !pendingTasks.isEmpty()) {
                ArrayList<PendingTask> tmp;
                synchronized (pendingLock) {
                    tmp = new ArrayList<>(pendingTasks);
                    pendingTasks.clear();
                }
                // Replay goes through the public notify methods: if delegate is null again, each
                // task is queued anew and schedules another reconnect.
                for (PendingTask pending : tmp) {
                    switch (pending.type) {
                        case 1:
                            MirrorLogger.debug3("ShellMirrorManager", "notifyOpenGarviZoApp:" + pending.arg);
                            notifyOpenGarviZoApp(pending.arg);
                            break;
                        case 2:
                            MirrorLogger.debug3("ShellMirrorManager", "notifyCloseGarviZoApp:" + pending.arg);
                            notifyCloseGarviZoApp(pending.arg);
                            break;
                        case 3:
                            MirrorLogger.debug3("ShellMirrorManager", "notifyRemoteDeviceWorkingInfoChanged:" + pending.info);
                            // A type-3 task without info is skipped; unknown types are ignored.
                            if (pending.info != null) {
                                notifyRemoteDeviceWorkingInfoChanged(pending.info);
                            }
                            break;
                        default:
                    }
                }
            }
        }

        @Override
        public void notifyOpenGarviZoApp(int type) {
            // Read once into a local so a callback clearing the field between check and call
            // cannot cause a null dereference.
            IShellMirrorDelegate delegate = this.delegate;
            if (delegate != null) {
                try {
                    delegate.notifyOpenGarviZoApp(type);
                } catch (RemoteException e) {
                    MirrorLogger.error3("ShellMirrorManager", "BinderServerImpl::notifyOpenGarviZoApp " + e);
                }
            } else {
                synchronized (this.pendingLock) {
                    if (this.pendingTasks == null) {
                        this.pendingTasks = new ArrayList<>();
                    }
                }

                final PendingTask pending = new PendingTask();
                pending.type = 1;
                pending.arg = type;

                synchronized (this.pendingLock) {
                    this.pendingTasks.add(pending);
                }

                // Each queued call schedules its own reconnect; several calls made at the same
                // retryCount post attempts at the same delay, and the ones that find delegate set
                // only flush.
                this.scheduleReconnect();
            }
        }

        @Override
        public void notifyCloseGarviZoApp(int type) {
            // Same pattern as notifyOpenGarviZoApp, queueing type 2 with its argument.
            IShellMirrorDelegate delegate = this.delegate;
            if (delegate != null) {
                try {
                    delegate.notifyCloseGarviZoApp(type);
                } catch (RemoteException e) {
                    MirrorLogger.error3("ShellMirrorManager", "BinderServerImpl::notifyCloseGarviZoApp " + e);
                }
            } else {
                synchronized (this.pendingLock) {
                    if (this.pendingTasks == null) {
                        this.pendingTasks = new ArrayList<>();
                    }
                }

                final PendingTask pending = new PendingTask();
                pending.type = 2;
                pending.arg = type;

                synchronized (this.pendingLock) {
                    this.pendingTasks.add(pending);
                }

                this.scheduleReconnect();
            }
        }

        @Override
        public void notifyRemoteDeviceWorkingInfoChanged(RemoteDeviceWorkingInfo remoteDeviceWorkingInfo) {
            // Same pattern, queueing type 3 with the info object itself; a null info is queued but
            // skipped on replay.
            IShellMirrorDelegate delegate = this.delegate;
            if (delegate != null) {
                try {
                    delegate.notifyRemoteDeviceWorkingInfoChanged(remoteDeviceWorkingInfo);
                } catch (RemoteException e) {
                    MirrorLogger.error3("ShellMirrorManager", "BinderServerImpl::notifyRemoteDeviceWorkingInfoChanged " + e);
                }
            } else {
                synchronized (this.pendingLock) {
                    if (this.pendingTasks == null) {
                        this.pendingTasks = new ArrayList<>();
                    }
                }

                final PendingTask pending = new PendingTask();
                pending.type = 3;
                pending.info = remoteDeviceWorkingInfo;

                synchronized (this.pendingLock) {
                    this.pendingTasks.add(pending);
                }

                this.scheduleReconnect();
            }
        }

        @Override
        public void close() {
            // Unbinding and unlinking happen only while a delegate is set.
            if (this.delegate != null) {
                Mirror.getApp().unbindService(this.serviceConnection);

                try {
                    this.delegate.asBinder().unlinkToDeath(this.deathRecipient, 0);
                } catch (Exception e) {
                    // Any exception is caught, so an unlink of a binder that was never linked only
                    // logs.
                    MirrorLogger.error3("ShellMirrorManager", "unlinkToDeath:" + e);
                }

                this.delegate = null;
            }

            // Invalidates every retry posted before close; the counters are reset so a later call
            // starts again with delay 0.
            this.generation++;
            this.retryScheduled = false;
            this.retryCount = 0;
            if (this.pendingTasks != null) {
                // Queued calls are dropped, not replayed.
                this.pendingTasks.clear();
            }

            MirrorLogger.error3("ShellMirrorManager", "closeService clear pendingTasks");
        }
    }

    // A call queued until the service is bound; type 1 opens, 2 closes the remote app, 3 carries working info.
    public static class PendingTask {
        public int type;
        public int arg;
        public RemoteDeviceWorkingInfo info;
    }

    public ShellMirrorManager() {
        // Example: interface version 1 gives DefaultBackend; version 2 gives BinderBackend, whose
        // constructor already posts the first bind.
        this.backend = DeviceUtils2.getMirrorAppInterfaceVersion() <= 1 ? new DefaultBackend()
                : new BinderBackend();
    }

    /**
     * First call builds the singleton through the holder, which with a binder backend starts
     * binding.
     */
    public static ShellMirrorManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public void stop() {
        // For BinderBackend this unbinds, cancels retries and drops queued calls; DefaultBackend
        // only logs.
        this.backend.close();
    }

    public void closeGarviZoApp(int type)  {
        this.backend.notifyCloseGarviZoApp(type);
    }

    public void openGarviZoApp(int type) {
        this.backend.notifyOpenGarviZoApp(type);
    }

    public void notifyWorkingInfoChanged(RemoteDeviceWorkingInfo remoteDeviceWorkingInfo) {
        this.backend.notifyRemoteDeviceWorkingInfoChanged(remoteDeviceWorkingInfo);
    }

    /**
     * Implementations decide whether a call made while the shell side is unavailable is dropped or
     * queued.
     */
    public interface ShellMirrorBackend {
        void notifyOpenGarviZoApp(int type);

        void notifyCloseGarviZoApp(int type);

        void notifyRemoteDeviceWorkingInfoChanged(RemoteDeviceWorkingInfo remoteDeviceWorkingInfo);

        void close();
    }

    public abstract static class InstanceHolder {
        /**
         * Holder idiom: SELF is built on first access to this holder, not at app start.
         */
        public static final ShellMirrorManager SELF = new ShellMirrorManager();

        public static ShellMirrorManager getInstance() {
            return SELF;
        }
    }
}
