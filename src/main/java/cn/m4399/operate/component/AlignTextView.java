/*
 * Renders HTML in a TextView and turns each link into a clickable span that reports its URL to a
 * callback. setContent, bind and setAlignText all do the same thing, and each call also sets the
 * colour, the sp text size and the dp line spacing. The callback is read at tap time, so it can be
 * set before or after the text.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;

/**
 * Shows HTML text whose links ("a" labels) are handed to the label callback as their URL
 * instead of being opened. Empty text hides the view.
 */
public class AlignTextView extends TextView {
    private Callback<String> labelCallback;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param color       a colour value
     * @param lineSpacing extra space between lines, in dp
     * @param textSizeSp  text size in sp
     */
    public void setContent(String text, int color, float lineSpacing, int textSizeSp) {
        // Visibility and style are applied even for empty text, before the early return.
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        setTextColor(color);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // Extra spacing in dp becomes pixels by screen density: 2 dp at density 3 adds 6 px per
        // line, with the multiplier held at 1.
        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineSpacing,
                getResources().getDisplayMetrics()), 1f);
        if (TextUtils.isEmpty(text)) {
            setText(text);
            return;
        }
        SpannableStringBuilder content = new SpannableStringBuilder(Html.fromHtml(text));
        // Each URLSpan is replaced by a ClickableSpan over the same range and then removed, so a
        // tap calls labelCallback instead of opening the URL.
        for (URLSpan span : content.getSpans(0, content.length(), URLSpan.class)) {
            final String url = span.getURL();
            content.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // With no callback set, tapping a link does nothing.
                    if (labelCallback != null) {
                        labelCallback.onResult(new Result<>(Result.SUCCESS, url));
                    }
                }
            }, content.getSpanStart(span), content.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.removeSpan(span);
        }
        setText(content);
        // LinkMovementMethod is what delivers taps to the spans; without it the links would not
        // respond.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void bind(String text, int color, float lineSpacing, int textSizeSp) {
        setContent(text, color, lineSpacing, textSizeSp);
    }

    public void setAlignText(String text, int color, float lineSpacing, int textSizeSp) {
        setContent(text, color, lineSpacing, textSizeSp);
    }

    /**
     * A tapped link gives its URL to callback.
     */
    public void setOnALabelClick(Callback<String> callback) {
        // Replaces any earlier callback, and null turns link taps off.
        labelCallback = callback;
    }
}
