package com.xiaomi.mirror.relay;

import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host state for hidden framework calls that Robolectric answers with empty proxies, named in
 * robolectric.properties so every test class keeps the one sandbox.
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
}
