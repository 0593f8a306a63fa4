/*
 * Binds an AlertPopup's title and content as link-aware text, and its two buttons to listeners
 * that the caller supplies. Links tapped in either text come back to onResult, which hands the URL
 * to UrlActionDispatcher together with this dialog. As an AbsAntiDialog, it also closes on a
 * real-name update.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.AlertPopup;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;

/**
 * The alert popup: title, content and a primary and a secondary button; a button without text
 * is hidden. The listeners are set before show.
 */
class AlertPopupDialog extends AbsAntiDialog implements Callback<String> {
    private final AlertPopup popup;
    private View.OnClickListener primaryListener, secondaryListener;

    AlertPopupDialog(Activity activity, AlertPopup popup) {
        super(activity, new BaseDialog.DialogConfig()
                .layout(R.layout.m4399_ope_aga_alert_dialog)
                .width(R.dimen.m4399_ope_dialog_width_304)
                .cancelable(false));
        this.popup = popup;
    }

    /**
     * Both listeners are read once in onInitView, so setting one after the views are bound does
     * not reach its button.
     */
    void setPrimaryListener(View.OnClickListener listener) {
        primaryListener = listener;
    }

    void setSecondaryListener(View.OnClickListener listener) {
        secondaryListener = listener;
    }

    @Override
    protected void onInitView() {
        AlignTextView title = findViewById(R.id.m4399_ope_id_atv_title);
        AlignTextView content = findViewById(R.id.m4399_ope_id_atv_content);
        // The title gets 4.5 dp of extra line spacing at 16 sp, and the content gets 2 dp at 14
        // sp.
        title.bind(popup.title, getContext().getResources().getColor(R.color.m4399_ope_color_333333), 4.5f, 16);
        content.bind(popup.content, getContext().getResources().getColor(R.color.m4399_ope_color_666666), 2, 14);
        title.setOnALabelClick(this);
        content.setOnALabelClick(this);
        bindButton(findViewById(R.id.m4399_ope_id_tv_primary), popup.primaryButton.text, primaryListener);
        bindButton(findViewById(R.id.m4399_ope_id_tv_secondary), popup.secondaryButton.text, secondaryListener);
    }

    private void bindButton(TextView button, String text, View.OnClickListener listener) {
        // Null or empty text hides the button, but its text and listener are still set. A null
        // listener leaves the button with no click action.
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(listener);
    }

    @Override
    public void onResult(Result<String> result) {
        // Receives the URL of a link tapped in either the title or the content.
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.data());
    }
}
