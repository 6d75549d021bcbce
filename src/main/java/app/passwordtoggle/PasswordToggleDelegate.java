/*
 * Drives an end icon that shows or hides the text of an attached EditText. The click listener
 * swaps the field between a PasswordTransformationMethod and no transformation, keeps the cursor
 * position, and then refreshes the icon. Text changes and attaching a field refresh the icon too.
 * isPasswordHidden reads the current transformation and decides tinting. Detaching a
 * password-typed field or changing the end icon masks the text again.
 */
package app.passwordtoggle;

import res.BitmapBlurUtils;
import res.StringResources;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.a_2;

public class PasswordToggleDelegate extends EndIconDelegate {

    /**
     * Icon drawable returned by getIconResId; the constructor replaces this default when it is
     * given a nonzero id.
     */
    public int contentDescriptionRes = BitmapBlurUtils.passwordToggleDrawable;

    public EditText editText;

    /**
     * Compares the whole input type for equality with each password variation constant; a null
     * field gives false.
     */
    public static boolean isPasswordInput(EditText editText) {
        return editText != null
                && (editText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || editText.getInputType() == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    public final View.OnClickListener toggleClickListener =
            view -> {
                if (editText == null) {
                    return;
                }

                // Save the current cursor position first.
                int selection = editText.getSelectionEnd();

                // Hidden means masked by a PasswordTransformationMethod; a null method shows plain
                // text, so each click flips between the two.
                if (isPasswordHidden()) {
                    editText.setTransformationMethod(null);
                } else {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // A negative end means there is no selection, and then no position is restored.
                if (selection >= 0) {
                    // And restore the cursor position.
                    editText.setSelection(selection);
                }

                // Runs after the swap so the icon reflects the new hidden state.
                refreshIconState();
            };

    public PasswordToggleDelegate(a_2 textInputLayout, int endIconDrawableResId) {
        super(textInputLayout);
        // Zero means no drawable was given, so the default stays.
        if (endIconDrawableResId != 0) {
            contentDescriptionRes = endIconDrawableResId;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        refreshIconState();
    }

    @Override
    public int getContentDescriptionRes() {
        // A fixed string resource, whichever icon is in use.
        return StringResources.passwordToggleContentDescription;
    }

    @Override
    public int getIconResId() {
        return contentDescriptionRes;
    }

    @Override
    public View.OnClickListener getOnIconClickListener() {
        return toggleClickListener;
    }

    @Override
    public boolean isIconVisible() {
        return true;
    }

    @Override
    public boolean shouldTintIcon() {
        // The icon is tinted only while the text is shown.
        return !isPasswordHidden();
    }

    @Override
    public void setEditText(EditText editText) {
        this.editText = editText;
        // Refreshes at once so the icon matches the newly attached field.
        refreshIconState();
    }

    @Override
    public void onEditTextDetached() {
        // Only a field whose input type is a password variation is masked again on detach.
        if (isPasswordInput(editText)) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void onEndIconChanged() {
        if (editText != null) {
            // Any attached field is masked when the end icon changes, whatever its input type.
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * False with no field attached; otherwise true only while the field's transformation is a
     * PasswordTransformationMethod.
     */
    public final boolean isPasswordHidden() {
        return editText != null
                && (editText.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
