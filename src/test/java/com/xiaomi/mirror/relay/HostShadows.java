package com.xiaomi.mirror.relay;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Host state for hidden framework calls that Robolectric answers with empty proxies, and for native calls
 * that do nothing on it, named in robolectric.properties so every test class keeps the one sandbox.
 */
public final class HostShadows {
    private HostShadows() {
    }

    /**
     * The task service's root tasks: none, or one on the main display whose top activity is {@link #top};
     * a test that needs more sets the whole {@link #service} (and puts null back).
     */
    @Implements(ActivityTaskManager.class)
    public static class TaskList {
        public static volatile ComponentName top;
        public static volatile IActivityTaskManager service;

        @Implementation
        protected static IActivityTaskManager getService() {
            if (service != null) {
                return service;
            }
            IActivityTaskManager empty = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            return (IActivityTaskManager) Proxy.newProxyInstance(TaskList.class.getClassLoader(),
                    new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                        if (!method.getName().startsWith("getAllRootTaskInfos")) {
                            try {
                                return method.invoke(empty, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                        List<ActivityTaskManager.RootTaskInfo> tasks = new ArrayList<>();
                        ComponentName shown = top;
                        if (shown != null) {
                            ActivityTaskManager.RootTaskInfo task = new ActivityTaskManager.RootTaskInfo();
                            task.taskId = 7;
                            task.topActivity = shown;
                            task.baseActivity = shown;
                            task.childTaskIds = new int[]{7};
                            task.childTaskNames = new String[]{shown.flattenToString()};
                            task.visible = true;
                            tasks.add(task);
                        }
                        return tasks;
                    });
        }
    }

    /** The hidden PendingIntent.getIntent answers with the intent the PendingIntent was made of. */
    @Implements(PendingIntent.class)
    public static class SavedIntent extends ShadowPendingIntent {
        @Implementation
        protected Intent getIntent() {
            return getSavedIntent();
        }
    }

    /**
     * ParcelFileDescriptor.createSocketPair, whose native calls do nothing on this host: the pair is kept
     * in the JVM as the kernel keeps a SOCK_SEQPACKET pair (the type the share socket asks for). A record
     * written to one end (Os.write) is read whole from the other (Os.read, through {@link SocketIo}), a read
     * waits until one comes, and reads and writes fail once either end is closed.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class SocketPair extends ShadowParcelFileDescriptor {
        private static final Map<FileDescriptor, SocketPair> ENDS = Collections.synchronizedMap(new WeakHashMap<>());
        private final Deque<byte[]> records = new ArrayDeque<>();
        private SocketPair peer;
        private boolean pairClosed;

        @Implementation
        protected static ParcelFileDescriptor[] createSocketPair(int type) {
            ParcelFileDescriptor[] pair = {new ParcelFileDescriptor(new FileDescriptor()), new ParcelFileDescriptor(new FileDescriptor())};
            SocketPair first = Shadow.extract(pair[0]);
            SocketPair second = Shadow.extract(pair[1]);
            first.peer = second;
            second.peer = first;
            ENDS.put(pair[0].getFileDescriptor(), first);
            ENDS.put(pair[1].getFileDescriptor(), second);
            return pair;
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            if (peer != null) {
                synchronized (SocketPair.class) {
                    pairClosed = peer.pairClosed = true;
                    SocketPair.class.notifyAll();
                }
            }
            super.close();
        }

        private int read(byte[] bytes, int offset, int count) throws ErrnoException, InterruptedIOException {
            synchronized (SocketPair.class) {
                try {
                    while (records.isEmpty() && !pairClosed) {
                        SocketPair.class.wait();
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("read interrupted");
                }
                if (pairClosed) {
                    throw new ErrnoException("read", OsConstants.EBADF);
                }
                byte[] record = records.poll();
                int length = Math.min(count, record.length);
                System.arraycopy(record, 0, bytes, offset, length);
                return length;
            }
        }

        private int write(byte[] bytes, int offset, int count) throws ErrnoException {
            synchronized (SocketPair.class) {
                if (pairClosed) {
                    throw new ErrnoException("write", OsConstants.EPIPE);
                }
                peer.records.add(Arrays.copyOfRange(bytes, offset, offset + count));
                SocketPair.class.notifyAll();
                return count;
            }
        }
    }

    /** Os.read and Os.write on an end of a {@link SocketPair}; other descriptors go to the host as before. */
    @Implements(value = Linux.class, isInAndroidSdk = false)
    public static class SocketIo extends ShadowLinux {
        @RealObject
        private Linux linux;

        @Implementation
        protected int read(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException, InterruptedIOException {
            SocketPair end = SocketPair.ENDS.get(fd);
            return end != null ? end.read(bytes, offset, count) : Reflector.reflector(Host.class, linux).read(fd, bytes, offset, count);
        }

        @Implementation
        protected int write(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException, InterruptedIOException {
            SocketPair end = SocketPair.ENDS.get(fd);
            return end != null ? end.write(bytes, offset, count) : Reflector.reflector(Host.class, linux).write(fd, bytes, offset, count);
        }

        @ForType(Linux.class)
        interface Host {
            @Direct
            int read(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException, InterruptedIOException;

            @Direct
            int write(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException, InterruptedIOException;
        }
    }
}
