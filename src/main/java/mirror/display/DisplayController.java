package mirror.display;

import java.util.List;

/**
 * What DisplayManagerImpl, the session manager that Mirror holds, answers about the open screens.
 */
public interface DisplayController {
    boolean canOpenMoreSubScreens();

    boolean isMainScreenActive();

    boolean canOpenMoreScreens();

    List getGroupedDisplayIds();

    boolean isInBackground();

    String getTopPackageName();

    boolean isDisplayActive(int displayId);
}
