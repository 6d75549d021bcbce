/*
 * Reports user exit requests tagged with one of five origin codes, plus config changes.
 */
package com.xiaomi.mirror.sinkpc;

public interface OnUserActionListener {
    int FROM_APPEND = 0;

    int FROM_ERROR = 1;

    int FROM_DELAY = 2;

    int FROM_PC = 3;

    int FROM_BACK_EVENT = 4;

    void onExitClick(int from);

    void onConfigChange();
}
