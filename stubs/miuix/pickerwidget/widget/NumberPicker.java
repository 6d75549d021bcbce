// Stand-in for the OS vendor UI library's number picker (miuix.pickerwidget.widget.NumberPicker): the
// framework NumberPicker.
package miuix.pickerwidget.widget;

import android.content.Context;

public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context) {
        super(context);
    }
}
