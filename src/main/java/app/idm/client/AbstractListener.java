package app.idm.client;

import app.task.RecvTask;

/**
 * Base class for result listeners.
 */
public abstract class AbstractListener implements RecvTask.ResultListener {
}
