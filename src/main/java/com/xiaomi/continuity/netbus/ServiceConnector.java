/*
 * Keeps a lazily bound connection to a remote service and runs caller tasks against its interface
 * on one shared background thread. A task submitted through execute or executeAsync reads the
 * cached interface. When that interface is null, the worker binds and blocks for up to 20 seconds
 * until the ServiceConnection callback stores a converted interface and signals the waiting
 * condition. BindState's lock guards the cached interface and the bound flag, and its condition
 * links bindService with onBinderConnected. A binder death, a disconnect or an error on the
 * execute path clears the cached interface so the next task rebinds; if an interface was held, the
 * death listener is also notified.
 */
package com.xiaomi.continuity.netbus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.xiaomi.continuity.netbus.utils.Log;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import connect.service.ServiceConstants;
import connect.service.BinderDeathListener;

public final class ServiceConnector {
    public static final Executor EXECUTOR;
    public static final Long timeoutSeconds = 20L;
    public final String tag;
    public final BinderConverter converter;
    public final BinderDeathListener deathCallback;
    /**
     * The method reference gives one stable recipient object, so unlinkToDeath in onBinderDied
     * removes the same instance that onBinderConnected linked.
     */
    public final IBinder.DeathRecipient deathRecipient = this::onBinderDied;
    public final BindState bindState;
    public ServiceConnection connection;
    public final Context appContext;
    public final Intent bindIntent;
    public IInterface service;

    static {
        // One worker thread runs tasks strictly one at a time, so a task waiting in bindService
        // delays every queued task. The fair queue holds 256 tasks; when it is full,
        // DiscardOldestPolicy drops the longest-waiting task to admit the new one.
        EXECUTOR = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256, true), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Binder callback on death or disconnection of the bound service
     */
    public final void onBinderDied() {
        Log.i(tag, "binderDied()");
        // Returning early on a null interface means a second notification, such as a disconnect
        // after a death already handled, neither unlinks nor calls deathCallback again.
        IInterface service = getService();
        if (service == null) {
            return;
        }
        try {
            // Unlinking throws NoSuchElementException when the recipient is not linked; the
            // exception is printed and the reset still proceeds.
            service.asBinder().unlinkToDeath(deathRecipient, 0);
        } catch (NoSuchElementException | NullPointerException ex) {
            ex.printStackTrace();
        }
        // Clears the cached interface and wakes any thread waiting in bindService, which then
        // reads null and reports a bind failure.
        onBinderConnected(null);
        deathCallback.binderDied();
    }

    public final void bindService() throws InterruptedException {
        Log.d(tag, "binderService()");
        BindState.getLock(bindState).lock();
        try {
            // Because await releases the lock, another caller can enter while a bind is pending;
            // this flag stops that caller from binding again, so it just waits on the same
            // condition.
            if (!BindState.isBound(bindState)) {
                BindState.setBound(bindState, true);
                appContext.bindService(bindIntent, connection, ServiceConstants.getProtocolVersion() | Context.BIND_AUTO_CREATE);
            }
            // await returns false when 20 seconds pass without a signal, so the log then reads
            // timeout:true. An interrupt propagates to doExecute's catch.
            Log.d(tag, "bind service timeout:%s", !BindState.getCondition(bindState).await(timeoutSeconds, TimeUnit.SECONDS));
        } finally {
            // Resetting bound lets the next call after a timeout, disconnect or failed bind issue a fresh bind.
            BindState.setBound(bindState, false);
            BindState.getLock(bindState).unlock();
        }
    }

    public interface BinderConverter {
        Object convert(IBinder iBinder);
    }

    public static class BindState {
        public final ReentrantLock lock = new ReentrantLock();
        public final Condition condition = lock.newCondition();
        public boolean bound = false;

        public static Condition getCondition(BindState bindState) {
            return bindState.condition;
        }

        public static boolean isBound(BindState bindState) {
            return bindState.bound;
        }

        public static ReentrantLock getLock(BindState bindState) {
            return bindState.lock;
        }

        public static void setBound(BindState state, boolean bound) {
            state.bound = bound;
        }
    }

    /**
     * creating connection to the service
     *
     * @param context    the context
     * @param bindIntent the intent to bind the service
     * @param tag        log tag
     * @param converter  converter convert IBinder to IInterface
     * @param callback   callback notify binder death
     */
    public ServiceConnector(Context context, Intent bindIntent, String tag, BinderConverter converter, BinderDeathListener callback) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(bindIntent);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(converter);
        Objects.requireNonNull(callback);
        // The application context is held, so the connector does not keep the caller's own
        // context, such as an Activity, alive.
        this.appContext = context.getApplicationContext();
        this.bindIntent = bindIntent;
        this.tag = tag;
        this.converter = converter;
        this.deathCallback = callback;
        bindState = new BindState();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(tag, "onServiceConnected()");
                onBinderConnected(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(tag, "onServiceDisconnected()");
                onBinderDied();
            }
        };
    }

    /**
     * Execute a task on the service interface asynchronously, handling errors by resetting the connection
     *
     * @param callback the task to be executed
     */
    public void execute(ResultCallback callback) {
        executeAsync(callback, this::handleError);
    }

    /**
     * Execute a task on the service interface asynchronously
     *
     * @param callback the task to be executed
     */
    public void executeAsync(ResultCallback callback, ErrorCallback errorCallback) {
        Objects.requireNonNull(callback);
        Objects.requireNonNull(errorCallback);
        // Nothing runs on the caller's thread; both callbacks are invoked later on the EXECUTOR
        // worker.
        Runnable runnable = () -> doExecute(errorCallback, callback);
        EXECUTOR.execute(runnable);
    }

    public final IInterface getService() {
        BindState.getLock(bindState).lock();
        try {
            return service;
        } finally {
            BindState.getLock(bindState).unlock();
        }
    }

    public final void handleError(Exception e) {
        // Any failure is treated as a broken connection, and the cached interface is dropped so
        // the next task binds again.
        Log.e(tag, e.getMessage(), e);
        onBinderDied();
    }

    public final void doExecute(ErrorCallback errorCallback, ResultCallback callback) {
        // A cached interface skips binding. Otherwise the worker blocks in bindService and then
        // re-reads whatever onBinderConnected stored.
        IInterface service = getService();
        try {
            if (service == null) {
                bindService();
                service = getService();
            }
            if (service == null) {
                errorCallback.onError(new RuntimeException("service is null,bind failed"));
                return;
            }
            // Exceptions from the task itself, including RemoteException, go to errorCallback;
            // through execute, that resets the connection.
            callback.onResult(service);
        } catch (Exception e) {
            errorCallback.onError(e);
        }
    }

    /**
     * Stores the service interface for the given binder, or clears it when the binder is null
     *
     * @param service the service's binder
     */
    public void onBinderConnected(IBinder service) {
        BindState.getLock(bindState).lock();
        try {
            if (service != null) {
                // Linking happens before storing, so if linking fails because the binder is
                // already dead, the stored value stays unchanged and the exception goes to
                // handleError.
                service.linkToDeath(deathRecipient, 0);
                this.service = (IInterface) converter.convert(service);
            } else {
                this.service = null;
            }
        } catch (Exception e) {
            // ReentrantLock lets handleError call getService and onBinderConnected on this same
            // thread while the lock is still held.
            handleError(e);
        } finally {
            // Signalling in finally wakes bindService waiters on every path, including a null
            // binder or a failed conversion.
            BindState.getCondition(bindState).signalAll();
            BindState.getLock(bindState).unlock();
        }
    }

    public interface ResultCallback {
        void onResult(Object o) throws RemoteException;
    }

    public interface ErrorCallback {
        void onError(Exception e);
    }
}
