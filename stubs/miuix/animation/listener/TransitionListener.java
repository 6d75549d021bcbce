// Stand-in for the OS vendor UI library's animation listener (miuix.animation.listener.TransitionListener).
package miuix.animation.listener;

public class TransitionListener {
    public void onBegin(Object toTag) {
    }

    public void onComplete(Object toTag) {
    }

    public void onCancel(Object toTag) {
    }
}
