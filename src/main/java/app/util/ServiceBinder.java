/*
 * Binds to a service and blocks the calling thread until onServiceConnected hands over the binder
 * or the timeout passes. It returns the connection and binder together so the caller can unbind
 * later. ServiceConnection callbacks arrive on the main thread, so a call made there can only end
 * in a timeout.
 */
package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class ServiceBinder {
    public static class BindFailedException extends Exception {
        public BindFailedException(String msg) {
            super(msg);
        }
    }
    public static class BindTimeoutException extends Exception {
    }

    public static class ServiceBinding {
        public final ServiceConnection connection;
        public final IBinder binder;

        public ServiceBinding(ServiceConnection connection, IBinder binder) {
            this.connection = connection;
            this.binder = binder;
        }

        public void unbind(Context context) {
            context.unbindService(this.connection);
        }
    }
    public static ServiceBinding bindService(Context context,
                                             Intent intent) throws
            BindFailedException, BindTimeoutException, InterruptedException {
        // Waits up to 5000 ms.
        return bindServiceWithTimeout(context, intent, 5000);
    }

    public static ServiceBinding bindServiceWithTimeout(
            Context context,
            Intent intent,
            long timeoutMs) throws
            BindFailedException,
            BindTimeoutException,
            InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // One-slot array, so the anonymous callback can set the binder that the method returns.
        // The latch makes that write visible to this thread.
        final IBinder[] binder = new IBinder[1];
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(
                    final ComponentName name,
                    final IBinder service) {
                binder[0] = service;
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
            }
        };

        // A false result throws at once, before any wait.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new BindFailedException("can not bind to service intent=" + intent);
        }

        boolean connected;
        try {
            connected = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Unbinds before rethrowing, so an interrupted wait does not leave the binding in
            // place.
            context.unbindService(connection);
            throw e;
        }
        // await returns false when time ran out first; the binding is then dropped and a timeout
        // is reported.
        if (!connected) {
            context.unbindService(connection);
            throw new BindTimeoutException();
        }

        return new ServiceBinding(connection, binder[0]);
    }
}
