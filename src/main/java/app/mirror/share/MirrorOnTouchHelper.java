/*
 * Forwards touches on a mirror view to a remote device as peer-to-peer messages, scaling view
 * coordinates to the remote display size held in DisplayConfig. configure must supply the screen
 * id and display config first; until then every event is consumed and dropped. onTouch picks a
 * MouseMessage or a FingerMessage from the tool type of pointer 0, fills it and sends it to
 * mRemoteId.
 */
package app.mirror.share;

import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.FingerMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.MouseMessage;

import java.util.ArrayList;

import app.mirror.util.FusionUtils;
import app.mirror.util.RandomUtils;

import mirror.display.DisplayConfig;

public class MirrorOnTouchHelper implements View.OnTouchListener {
    /**
     * Remote display size that coordinates are scaled to; while null, touches are swallowed.
     */
    public DisplayConfig mDisplayConfig;

    public int mScreenId;
    public final String mRemoteId;

    public MirrorOnTouchHelper(String remoteId) {
        mRemoteId = remoteId;
    }

    public void configure(int screenId, DisplayConfig config) {
        mScreenId = screenId;
        mDisplayConfig = config;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MirrorLogger.error3("MirrorOnTouchHelper", "onTouch: mScreenId = " + mScreenId);
        // Returning true still consumes the event, so the view gets no fallback handling.
        if (mDisplayConfig == null) {
            MirrorLogger.error3("MirrorOnTouchHelper", "mDisplayConfig is null!");
            return true;
        }

        int toolType = event.getToolType(0);
        // The tool type of pointer 0 decides for the whole event. Finger and stylus go to the
        // finger branch, and every other type, mouse included, is sent as a mouse message.
        if (toolType != MotionEvent.TOOL_TYPE_FINGER && toolType != MotionEvent.TOOL_TYPE_STYLUS) {
            int remoteViewHeight = v.getHeight();
            int remoteViewWidth = v.getWidth();
            MouseMessage mouseMsg = MessageFactory.obtain(MouseMessage.class);
            // Each event gets its own random session id.
            mouseMsg.setSessionId(RandomUtils.nextRandomLong());
            mouseMsg.screenId = mScreenId;
            int remoteDisplayHeight = mDisplayConfig.getHeight();
            int remoteDisplayWidth = mDisplayConfig.getWidth();
            mouseMsg.buttons = event.getActionButton();
            // Scales from view pixels to remote pixels: a view 540 wide over a display 1080 wide
            // maps x 100 to 200, truncated toward zero.
            mouseMsg.x = (int) (event.getX() * remoteDisplayWidth / remoteViewWidth);
            mouseMsg.y = (int) ((event.getY() * remoteDisplayHeight) / remoteViewHeight);
            int action = event.getAction();
            // Only down, move and up set an action; any other action code leaves the field as
            // MessageFactory.obtain returned it. A secondary action button picks the right-button
            // variant.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mouseMsg.action = event.getActionButton() == MotionEvent.BUTTON_SECONDARY ? MouseMessage.RIGHT_DOWN : MouseMessage.LEFT_DOWN;
                    break;
                case MotionEvent.ACTION_MOVE:
                    mouseMsg.action = MouseMessage.MOVE;
                    break;
                case MotionEvent.ACTION_UP:
                    mouseMsg.action = event.getActionButton() == MotionEvent.BUTTON_SECONDARY ? MouseMessage.RIGHT_UP : MouseMessage.LEFT_UP;
                    break;
            }
            // The message ends up carrying the full button state of the event.
            mouseMsg.buttons = event.getButtonState();
            FusionUtils.sendMessageByP2pWithChannel(mouseMsg, mRemoteId, false);
        } else {
            int remoteViewHeight = v.getHeight();
            int remoteViewWidth = v.getWidth();
            FingerMessage stylusMsg = MessageFactory.obtain(FingerMessage.class);
            stylusMsg.setSessionId(RandomUtils.nextRandomLong());
            stylusMsg.screenId = mScreenId;
            int remoteDisplayHeight = mDisplayConfig.getHeight();
            int remoteDisplayWidth = mDisplayConfig.getWidth();
            // Precision is scaled by the same view-to-display ratio as the coordinates.
            stylusMsg.xPrecision = ((event.getXPrecision() * remoteDisplayWidth) / (float) remoteViewWidth);
            stylusMsg.yPrecision = ((event.getYPrecision() * remoteDisplayHeight) / (float) remoteViewHeight);
            // The raw action is sent, so the pointer index bits of pointer down and up events
            // reach the remote side unchanged.
            stylusMsg.action = event.getAction();
            int pointerCount = event.getPointerCount();
            stylusMsg.pointerCount = pointerCount;
            if (pointerCount > 0) {
                ArrayList coords = new ArrayList(pointerCount);
                // One Coord per pointer, each scaled like the mouse position and tagged with its
                // pointer id so the remote side can follow each finger across events.
                for (int i = 0; i < pointerCount; i++) {
                    FingerMessage.Coord coord = new FingerMessage.Coord();
                    coord.x = (int) ((event.getX(i) * remoteDisplayWidth) / (float) remoteViewWidth);
                    coord.y = (int) ((event.getY(i) * remoteDisplayHeight) / (float) remoteViewHeight);
                    coord.pointerId = event.getPointerId(i);
                    coords.add(coord);
                }
                stylusMsg.coords = coords;
            }
            FusionUtils.sendMessageByP2pWithChannel(stylusMsg, mRemoteId, false);
        }
        return true;
    }
}
