/*
 * Runs RequestControllers one after another. Each is started only after the previous one reports
 * success, and the first failure goes straight to the caller's callback, which stops the chain.
 * Success reaches the caller only after every controller has succeeded. Each controller reads its
 * extras from the caller's callback.
 */
package request;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ControllerChain {
    private List controllers = new ArrayList();
    private RequestController.Callback callback;
    private int index;

    /**
     * Chains are created only through Builder, whose list is copied in build, so later Builder.add
     * calls do not change a built chain.
     */
    private ControllerChain() {
    }

    private void dispatchNext() {
        // An empty chain reports success at once.
        if (this.index >= this.controllers.size()) {
            this.callback.onSuccess();
            return;
        }
        // index advances before the request, so the success callback starts the following
        // controller.
        int i = this.index;
        this.index = i + 1;
        ((RequestController) this.controllers.get(i)).request(new RequestController.Callback() {
            @Override // request.RequestController.Callback
            public Bundle getExtra() {
                return ControllerChain.this.callback.getExtra();
            }

            @Override // request.RequestController.Callback
            public void onFailed(int failCode) {
                ControllerChain.this.callback.onFailed(failCode);
            }

            @Override // request.RequestController.Callback
            public void onSuccess() {
                ControllerChain.this.dispatchNext();
            }
        });
    }

    public void start(RequestController.Callback callback) {
        // A chain runs once. A second start fails with -99 on the new callback and leaves the
        // first run untouched.
        if (this.callback != null) {
            callback.onFailed(-99);
            return;
        }
        this.callback = callback;
        this.index = 0;
        dispatchNext();
    }

    public static class Builder {
        private List controllers;

        public Builder() {
            this.controllers = new ArrayList();
        }

        public Builder add(RequestController requestController) {
            this.controllers.add(requestController);
            return this;
        }

        public ControllerChain build() {
            ControllerChain controllerChain = new ControllerChain();
            controllerChain.controllers.addAll(this.controllers);
            return controllerChain;
        }
    }
}
