/*
 * Turns tweet text into clickable spans before it reaches the base TextView. setText wraps the
 * text in a SpannableString, lets Linkify mark web URLs, then @mentions and #hashtags, and stores
 * the result as spannable text. The suppressFormatting flag makes later setText calls pass the
 * text through unchanged.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Text of a tweet: links, @mentions and #hashtags become links, unless formatting is suppressed
 * (then it is plain text).
 */
public class TwitterTextView extends TextView {
    private static final Pattern MENTION = Pattern.compile("@(\\w+)");
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");

    /**
     * Read on every setText call. Changing it does not reformat text that is already set, so it
     * must be set before the text.
     */
    private boolean suppressFormatting;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSuppressFormatting(boolean suppressFormatting) {
        this.suppressFormatting = suppressFormatting;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null text and suppressed formatting skip all span work and go straight to the base
        // class.
        if (suppressFormatting || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString formatted = new SpannableString(text);
        Linkify.addLinks(formatted, Linkify.WEB_URLS);
        // The filter returns group 1, and Linkify prepends the scheme to that value. The resulting
        // URL therefore carries the name without the @ sign.
        Linkify.addLinks(formatted, MENTION, "https://twitter.com/", null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(java.util.regex.Matcher match, String url) {
                return match.group(1);
            }
        });
        Linkify.addLinks(formatted, HASHTAG, "https://twitter.com/hashtag/", null, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(java.util.regex.Matcher match, String url) {
                return match.group(1);
            }
        });
        if (!(getMovementMethod() instanceof LinkMovementMethod)) {
            // setMovementMethod sets the text again: only the first time
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        super.setText(formatted, BufferType.SPANNABLE);
    }
}
