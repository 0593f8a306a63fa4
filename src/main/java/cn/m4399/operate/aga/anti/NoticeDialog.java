/*
 * Builds a notice dialog from a DialogModel. The title and the two button labels go into the
 * config, while the content and the link are bound in onInitView. Taps on content links return to
 * onResult and go to UrlActionDispatcher, while the separate link view uses the caller's
 * linkClick. As an AbsAntiDialog, it closes on a real-name update.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.DialogModel;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;

/**
 * The notice popup: title, content, the model's link (tapped: linkClick) and its two buttons;
 * a button without text is hidden.
 */
class NoticeDialog extends AbsAntiDialog implements Callback<String> {
    private final DialogModel model;
    private final View.OnClickListener linkClick;

    NoticeDialog(Activity activity, DialogModel model, View.OnClickListener linkClick,
                 DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        super(activity, new BaseDialog.DialogConfig()
                .layout(R.layout.m4399_ope_aga_notice_dialog)
                .width(R.dimen.m4399_ope_dialog_width_304)
                .cancelable(false)
                .title(model.title)
                .positive(textOrNull(model.positiveButton().text), positive)
                .negative(textOrNull(model.negativeButton().text), negative));
        this.model = model;
        this.linkClick = linkClick;
    }

    /**
     * Maps null and empty text alike to null, so the config sees one form for a missing label; a
     * label such as "OK" passes through unchanged.
     */
    static String textOrNull(String text) {
        return TextUtils.isEmpty(text) ? null : text;
    }

    @Override
    protected void onInitView() {
        AlignTextView content = findViewById(R.id.m4399_ope_id_atv_content);
        // 2 dp of line spacing at 14 sp, the same as the other anti-addiction dialogs' content.
        content.bind(model.content, getContext().getResources().getColor(R.color.m4399_ope_color_666666), 2, 14);
        content.setOnALabelClick(this);
        TextView link = findViewById(R.id.m4399_ope_id_tv_link);
        // The link view is hidden when its text is empty, but it keeps linkClick either way.
        link.setVisibility(TextUtils.isEmpty(model.link.text) ? View.GONE : View.VISIBLE);
        link.setText(model.link.text);
        link.setOnClickListener(linkClick);
    }

    @Override
    public void onResult(Result<String> result) {
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.data());
    }
}
