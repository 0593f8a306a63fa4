/*
 * Shows a title and a content message in aligned text views, using a config supplied by the caller
 * but with the layout replaced by the confirm layout. Taps on labelled links in either text reach
 * onResult, which passes the link data and the owning activity to UrlActionDispatcher.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog;

class ConfirmDialog extends AbsAntiDialog implements Callback<String> {
    private final String title;
    private final String content;

    ConfirmDialog(Activity context, BaseDialog.DialogConfig config, String title, String content) {
        super(context, withLayout(config));
        setOwnerActivity(context);

        this.title = title;
        this.content = content;
    }

    /**
     * Changes and returns the caller's own config object, so the caller's config ends up with this
     * layout. The method is static because it runs inside the super constructor call.
     */
    private static BaseDialog.DialogConfig withLayout(BaseDialog.DialogConfig config) {
        config.layout(ResourceUtils.layout("m4399_ope_atv_confirm_dialog"));
        return config;
    }

    @Override
    public void onResult(Result<String> result) {
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.data());
    }

    @Override
    protected void onInitView() {
        AlignTextView titleText = findViewById(ResourceUtils.id("m4399_ope_id_atv_title"));
        AlignTextView contentText = findViewById(ResourceUtils.id("m4399_ope_id_atv_content"));

        titleText.bind(title,
                ResourceUtils.color("m4399_ope_color_333333"), 4.5f, 16);
        contentText.bind(content,
                ResourceUtils.color("m4399_ope_color_666666"), 2, 14);

        titleText.setOnALabelClick(this);
        contentText.setOnALabelClick(this);
    }
}
