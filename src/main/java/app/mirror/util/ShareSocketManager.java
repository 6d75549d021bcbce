/*
 * Lets a caller observe a view's accessibility node info by installing a delegate that forwards
 * each initialized node to a callback.
 */
package app.mirror.util;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class ShareSocketManager {
    // 设置可访问的View的回调
    public static void setAccessibilityCallback(View targetView, NodeInfoCallback callback) {
        // Replaces any delegate already set on the view.
        targetView.setAccessibilityDelegate(new NodeInfoDelegate(callback));
    }

    public interface NodeInfoCallback{
        void onInitialize(AccessibilityNodeInfo info);
    }

    // Hands the initialized node info to the callback
    public static class NodeInfoDelegate extends View.AccessibilityDelegate {
        public NodeInfoCallback callback;
        public NodeInfoDelegate(NodeInfoCallback callback){
            this.callback = callback;
         }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            // The default initialization runs first, so the callback sees the populated node and
            // any changes it makes are kept; a null callback throws NullPointerException here.
            super.onInitializeAccessibilityNodeInfo(host,info);
            callback.onInitialize(info);
        }
    }
}
