/*
 * Process-wide singleton that holds a factory building an alert dialog from confirm, alternate and
 * cancel callbacks. Only the first setDialogFactory call takes effect and later calls are ignored.
 * getDialogFactory returns null until a factory is set.
 */
package app.common;

import miuix.appcompat.app.AlertDialog;

public class DialogManager {

    private DialogFactory dialogFactory;

    private volatile boolean factorySet;

    public interface DialogFactory {

        public AlertDialog createDialog(Runnable confirmCall, Runnable notMiPhoneCall, Runnable cancelCall);
    }

     private static abstract class DialogManagerHolder {

         private static DialogManager instance = new DialogManager();

         public static DialogManager getInstance() {
             return instance;
         }
     }

     public static DialogManager getInstance() {
         return DialogManagerHolder.getInstance();
     }

     private DialogManager() {
     }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public void setDialogFactory(DialogFactory dialogFactory) {
        if (factorySet) {
            return;
        }
        // A null argument still sets the flag, so passing null blocks every later factory.
        this.dialogFactory = dialogFactory;
        factorySet = true;
    }
}
