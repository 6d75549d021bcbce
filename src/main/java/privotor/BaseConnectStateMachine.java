/*
 * Abstract base for state machines that run on a given Looper and keep an IdmManager for their
 * states to use.
 */
package privotor;

import android.os.Looper;

import com.android.internal.util.StateMachine;

import idm.IdmManager;

public abstract class BaseConnectStateMachine extends StateMachine {

    public final IdmManager context;

    public BaseConnectStateMachine(String name, Looper looper, IdmManager context) {
        super(name, looper);
        this.context = context;
    }
}
