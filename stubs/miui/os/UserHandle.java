// Stand-in for the OS vendor framework's user helpers (miui.os.UserHandle): the framework's user id.
package miui.os;

public class UserHandle {
    public static int myUserId() {
        return android.os.UserHandle.myUserId();
    }
}
