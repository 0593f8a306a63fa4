/*
 * Builds the tappable privacy line for a login page: subclasses say how a clicked view maps to its
 * activity and what a protocol click does, and build joins the agree text with one clickable title
 * per protocol.
 */
package cn.m4399.operate.account.login.core;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.m4399.operate.LoginUiConfig;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.support.ResourceUtils;

/**
 * Builds a login page's privacy text: the agree line with each agreement of the config as a link
 * that calls onProtocolClick.
 */
public abstract class PrivacyTextBuilder {

    public abstract Activity getActivity(View view);

    protected abstract void onProtocolClick(Activity activity, PrivacyProtocols.Protocol protocol);

    public CharSequence build(LoginUiConfig config) {
        SpannableStringBuilder text = new SpannableStringBuilder(
                ResourceUtils.getString(ResourceUtils.string("m4399_login_privacy_agree")));
        for (final PrivacyProtocols.Protocol protocol : config.getProtocols()) {
            // start marks where this title begins, so the span covers exactly the bracketed title,
            // brackets included.
            int start = text.length();
            text.append('《').append(protocol.getTitle()).append('》');
            // EXCLUSIVE_EXCLUSIVE keeps text appended next to a span out of it, so each link stays
            // only its own title.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The activity is looked up from the tapped view at click time, not stored
                    // while building.
                    onProtocolClick(getActivity(widget), protocol);
                }
            }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // With no protocols this is just the agree line; the spans respond to taps only if the
        // TextView has a link movement method.
        return text;
    }
}
