/*
 * Builds the left and right content of a status bar toast and turns it into JSON. Each side holds
 * optional text and icon parts, and each part writes its own fields to a JSONObject. The Builder
 * checks that both sides have content. StatusBarHelper uses toString as the "param" string.
 */
package app.statusbar;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusBarParams {
    public final Side left;
    public final Side right;

    /**
     * Only setLeftText and setRightIcon exist, so a built object has text on the left and an icon
     * on the right.
     */
    public static class Builder {
        public TextParams leftText;
        public IconParams leftIcon;
        public TextParams rightText;
        public IconParams rightIcon;

        public StatusBarParams build() {
            // A side with neither text nor icon is null.
            Side leftSide = (leftIcon == null && leftText == null) ? null : new Side(leftText, leftIcon);
            Side rightSide = (rightIcon == null && rightText == null) ? null : new Side(rightText, rightIcon);
            // Both sides must have content. For example, calling only setLeftText leaves the right
            // side null, and build throws IllegalArgumentException.
            if (leftSide == null || rightSide == null) {
                throw new IllegalArgumentException("status bar params is null");
            }
            return new StatusBarParams(leftSide, rightSide);
        }

        public Builder setLeftText(TextParams leftText) {
            this.leftText = leftText;
            return this;
        }

        public Builder setRightIcon(IconParams rightIcon) {
            this.rightIcon = rightIcon;
            return this;
        }
    }

    public static final class IconParams {
        public final String category;
        public final String format;
        public final String packageName;
        public final String resName;
        public final Integer type;

        /**
         * Every argument except packageName must be non-null.
         */
        public IconParams(String resName, Integer type, String format, String packageName, String category) {
            this.resName = resName;
            Objects.requireNonNull(this.resName);
            this.type = type;
            Objects.requireNonNull(this.type);
            this.format = format;
            Objects.requireNonNull(this.format);
            this.category = category;
            Objects.requireNonNull(this.category);
            this.packageName = packageName;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("iconResName", resName);
                json.put("iconType", type);
                json.put("iconFormat", format);
                json.put("category", category);
                // "resPackageName" is written only when packageName is given.
                if (packageName != null) {
                    json.put("resPackageName", packageName);
                }
            } catch (JSONException e) {
                // ignore
            }
            return json;
        }
    }

    public static final class TextParams {
        public final String text;
        public final Integer textColor;
        public final Integer viewFlags;

        /**
         * Defaults viewFlags to 0.
         */
        public TextParams(String text, Integer textColor) {
            this(text, textColor, 0);
        }

        public TextParams(String text, Integer textColor, Integer viewFlags) {
            this.text = text;
            Objects.requireNonNull(this.text);
            this.textColor = textColor;
            Objects.requireNonNull(this.textColor);
            this.viewFlags = viewFlags;
            Objects.requireNonNull(this.viewFlags);
            // The null checks run first, so a null text throws NullPointerException and an empty
            // text throws IllegalArgumentException.
            if (this.text.isEmpty()) {
                throw new IllegalArgumentException("invalid text,text is empty");
            }
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("text", text);
                json.put("textColor", textColor);
                json.put("viewFlags", viewFlags);
            } catch (JSONException e) {
                // ignore
            }
            return json;
        }
    }

    public static class Side {
        public final TextParams text;
        public final IconParams icon;

        public Side(TextParams text, IconParams icon) {
            this.text = text;
            this.icon = icon;
        }

        /**
         * A missing text or icon leaves its key out. A side with neither gives {}.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (text != null) {
                    json.put("textParams", text.toJson());
                }
                if (icon != null) {
                    json.put("iconParams", icon.toJson());
                }
            } catch (JSONException e) {
                // ignore
            }
            return json;
        }
    }

    public StatusBarParams(Side left, Side right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("left", this.left.toJson());
            json.put("right", this.right.toJson());
        } catch (JSONException e) {
            // ignore
        }
        return json.toString();
    }
}
