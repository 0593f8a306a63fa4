/*
 * Shows a PopupFour on a config built by the caller, who supplies the layout and buttons. This
 * class adds the popup's title, turns cancel off, and binds the content with 2 dp spacing at 14
 * sp. Links in the content reach UrlActionDispatcher through onResult, and as an AbsAntiDialog the
 * dialog closes on a real-name update.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.PopupFour;
import cn.m4399.operate.R;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;

/**
 * The visitor popup: its title and content over the two buttons of the given config.
 */
class VisitorDialog extends AbsAntiDialog implements Callback<String> {
    private final PopupFour popup;

    VisitorDialog(Activity activity, PopupFour popup, BaseDialog.DialogConfig config) {
        super(activity, config.title(popup.title).cancelable(false));
        this.popup = popup;
    }

    @Override
    protected void onInitView() {
        AlignTextView content = findViewById(R.id.m4399_ope_id_atv_content);
        content.bind(popup.content, getContext().getResources().getColor(R.color.m4399_ope_color_666666), 2, 14);
        content.setOnALabelClick(this);
    }

    @Override
    public void onResult(Result<String> result) {
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.data());
    }
}
