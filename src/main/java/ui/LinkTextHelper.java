/*
 * Parses HTML into styled text, replaces every URLSpan with a CTAUrlSpan carrying the same URL
 * over the same range, and makes the TextView's links clickable.
 */
package ui;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.xiaomi.mirror.activity.CTAUrlSpan;

/** Shows an HTML text whose links are drawn and opened as CTAUrlSpan. */
public final class LinkTextHelper {
    private LinkTextHelper() {
    }

    public static void setLinkText(TextView textView, String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        // getSpans returns an array, so removing and adding spans inside the loop leaves the
        // iteration intact.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new CTAUrlSpan(span.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without LinkMovementMethod the TextView does not pass taps to the spans, so links would
        // show but not open.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
