// Stand-in for the system UI shell's mirror delegate, the system service "shell.mirror.delegate": the
// system UI closes and reopens the task of an app dragged to another device's sub screen and shows what
// a connected device is doing. No system UI runs on this host, so it keeps what it is told, in order:
// the tasks it was asked to close and to reopen and the working info it got. standin.HostServices
// publishes it.
package com.android.wm.shell;

import com.xiaomi.mirror.IShellMirrorDelegate;
import com.xiaomi.mirror.RemoteDeviceWorkingInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShellMirrorDelegateStandIn extends IShellMirrorDelegate.Stub {
    public static final String SERVICE = "shell.mirror.delegate";
    public final List<Integer> closedTasks = new CopyOnWriteArrayList<>();
    public final List<Integer> openedTasks = new CopyOnWriteArrayList<>();
    public final List<RemoteDeviceWorkingInfo> workingInfos = new CopyOnWriteArrayList<>();

    @Override
    public void notifyOpenGarviZoApp(int taskId) {
        openedTasks.add(taskId);
    }

    @Override
    public void notifyCloseGarviZoApp(int taskId) {
        closedTasks.add(taskId);
    }

    @Override
    public void notifyRemoteDeviceWorkingInfoChanged(RemoteDeviceWorkingInfo info) {
        workingInfos.add(info);
    }
}
