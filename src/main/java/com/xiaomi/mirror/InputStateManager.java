/*
 * Holds one shared input state, an inputting flag plus origin x and y, and reports it to a remote
 * terminal. Callers set the flag with setInputting and the point with setOrigin, and may register
 * a CoordinateMapper per screen id before calling sendInputState. That method works out the target
 * screen, maps and possibly rescales the point, and sends an InputStateMessage over P2P. When
 * input has stopped, it then resets InputController.
 */
package com.xiaomi.mirror;

import android.util.DisplayMetrics;

import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.InputStateMessage;

import java.util.HashMap;
import java.util.Map;

import app.mirror.util.FusionUtils;

import control.input.InputController;

import mirror.display.DisplayManagerImpl;

public class InputStateManager {
    private static final String TAG = "InputStateManager";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    public volatile static InputStateManager instance = null;
    /**
     * Raw map from Integer screen id to CoordinateMapper; a screen with no entry sends its origin
     * unchanged.
     */
    public final Map coordinateMappers = new HashMap();
    public boolean inputting;
    public int x;
    public int y;

    /**
     * Converts origin coordinates for one screen id before they are sent; both methods receive the
     * id they apply to.
     */
    public interface CoordinateMapper {
        int mapX(int screenId, int x);

        int mapY(int screenId, int y);
    }

    public static InputStateManager getInstance() {
        if (instance == null) {
            synchronized (InputStateManager.class) {
                if (instance == null) {
                    instance = new InputStateManager();
                }
            }
        }
        return instance;
    }

    public void setCoordinateMapper(int screenId, CoordinateMapper mapper) {
        this.coordinateMappers.put(Integer.valueOf(screenId), mapper);
    }

    public boolean isInputting() {
        return this.inputting;
    }

    public void removeCoordinateMapper(int screenId) {
        this.coordinateMappers.remove(Integer.valueOf(screenId));
    }

    public void sendInputState(int screenId) {
        InputStateMessage inputState = new InputStateMessage();
        inputState.inputting = this.inputting;
        // With a share terminal connected, the caller's screenId is discarded and replaced by
        // InputController's display id, which is then converted to a screen id; a display id of -1
        // sends screen 0. The replaced value is also the one used below for the mapper lookup and
        // the display metrics.
        if (ConnectionManagerImpl.getInstance().findTerminal(ConnectionManagerImpl.IS_SHARE_TERMINAL) != null) {
            screenId = InputController.getInstance().getDisplayId();
            if (screenId != -1) {
                inputState.screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(screenId);
            } else {
                inputState.screenId = 0;
            }
        } else {
            inputState.screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(screenId);
        }
        MirrorLogger.debug3(TAG, "sendInputState: " + inputState.screenId + " " + screenId + " " + inputState.inputting);
        int tx = this.x;
        int ty = this.y;
        // The mapper is looked up by the local id, not by the converted inputState.screenId, so
        // mappers must be registered under that same id.
        CoordinateMapper mapper = (CoordinateMapper) this.coordinateMappers.get(Integer.valueOf(screenId));
        if (mapper != null) {
            tx = mapper.mapX(screenId, this.x);
            ty = mapper.mapY(screenId, this.y);
        }
        inputState.x = tx;
        inputState.y = ty;
        boolean isInBackground = DisplayManagerImpl.getInstance().isInBackground();
        // This applies only to screen 0 while in background. Coordinates are rescaled from display
        // pixels into lowResolutionWidth by lowResolutionHeight. For example, x 540 on a 1080-wide display
        // with lowResolutionWidth 2000 gives 1000. Integer division truncates, and a zero width or
        // height keeps the unscaled values.
        if (inputState.screenId == 0 && isInBackground) {
            DisplayMetrics bounds = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics(screenId);
            int rightSubScreenWidth = DisplayManagerImpl.getInstance().lowResolutionWidth;
            int rightSubScreenHeight = DisplayManagerImpl.getInstance().lowResolutionHeight;
            int touchX = tx;
            int touchY = ty;
            if (!(bounds.widthPixels == 0 || bounds.heightPixels == 0)) {
                inputState.x = (rightSubScreenWidth * touchX) / bounds.widthPixels;
                inputState.y = (rightSubScreenHeight * touchY) / bounds.heightPixels;
            }
        }
        // The destination is the terminal whose name matches the converted screen id.
        FusionUtils.sendMessageByP2pWithChannel(inputState, ConnectionManagerImpl.getInstance().getTerminalNameById(inputState.screenId), false);
        // Once a non-inputting state has been sent, InputController is reset; an inputting state
        // leaves it as it is.
        if (!this.inputting) {
            InputController.getInstance().reset();
        }
    }

    public void setOrigin(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setInputting(boolean inputting) {
        this.inputting = inputting;
    }
}
