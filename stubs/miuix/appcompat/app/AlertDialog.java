// Stand-in for the OS vendor UI library's dialog (miuix.appcompat.app.AlertDialog): the framework
// AlertDialog showing title, message, view, single-choice list, an optional check box and up to three
// buttons, each calling its listener.
package miuix.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog extends android.app.AlertDialog {
    private CheckBox checkBox;

    protected AlertDialog(Context context, int themeResId) {
        super(context, validTheme(context, themeResId));
    }

    private static int validTheme(Context context, int themeResId) {
        if (themeResId == 0) {
            return 0;
        }
        try {
            return "style".equals(context.getResources().getResourceTypeName(themeResId)) ? themeResId : 0;
        } catch (android.content.res.Resources.NotFoundException e) {
            return 0;
        }
    }

    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    /** The immersive look is the vendor theme's; the framework dialog has none. */
    public void setEnableImmersive(boolean enable) {
    }

    public TextView getMessageView() {
        return findViewById(android.R.id.message);
    }

    public static class Builder {
        private final Context context;
        private final int themeResId;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence[] items;
        private int checkedItem = -1;
        private DialogInterface.OnClickListener itemListener;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private boolean cancelable = true;
        private DialogInterface.OnDismissListener onDismiss;
        private DialogInterface.OnCancelListener onCancel;
        private boolean checkBoxChecked;
        private CharSequence checkBoxText;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public Context getContext() {
            return context;
        }

        public Builder setTitle(int resId) {
            return setTitle(context.getText(resId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(context.getText(resId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.checkedItem = checkedItem;
            this.itemListener = listener;
            return this;
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            return button(0, context.getText(resId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            return button(1, context.getText(resId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
            return button(2, context.getText(resId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            onDismiss = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            onCancel = listener;
            return this;
        }

        public Builder setCheckBox(boolean checked, CharSequence text) {
            checkBoxChecked = checked;
            checkBoxText = text;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, themeResId);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            View content = view;
            if (items != null) {
                android.widget.ListView list = new android.widget.ListView(dialog.getContext());
                list.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
                list.setAdapter(new android.widget.ArrayAdapter<>(dialog.getContext(),
                        android.R.layout.simple_list_item_single_choice, items));
                if (checkedItem >= 0) {
                    list.setItemChecked(checkedItem, true);
                }
                list.setOnItemClickListener((parent, v, position, id) -> {
                    if (itemListener != null) {
                        itemListener.onClick(dialog, position);
                    }
                });
                content = list;
            }
            if (checkBoxText != null) {
                LinearLayout box = new LinearLayout(dialog.getContext());
                box.setOrientation(LinearLayout.VERTICAL);
                if (content != null) {
                    box.addView(content);
                }
                dialog.checkBox = new CheckBox(dialog.getContext());
                dialog.checkBox.setText(checkBoxText);
                dialog.checkBox.setChecked(checkBoxChecked);
                box.addView(dialog.checkBox);
                content = box;
            }
            if (content != null) {
                dialog.setView(content);
            }
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) {
                    dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
                }
            }
            dialog.setCancelable(cancelable);
            dialog.setOnDismissListener(onDismiss);
            dialog.setOnCancelListener(onCancel);
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
