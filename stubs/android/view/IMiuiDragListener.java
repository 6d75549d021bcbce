// Stand-in for the OS vendor framework's drag listener (android.view.IMiuiDragListener), which its
// startDragAndDrop overload calls back during a drag; a stock framework has no such overload.
package android.view;

public interface IMiuiDragListener {
    void onStart();

    void onEnterOrLeaveBar(boolean state);

    void onEnd(boolean newWindowOpened);

    void onAnimationEnd(int i);
}
