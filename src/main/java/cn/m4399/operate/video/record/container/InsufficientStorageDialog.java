/*
 * Dialog that reports a recording stopped for lack of storage. initView renders the HTML message
 * passed in, sets the tip text and wires the close button to DismissClickListener.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.text.Html;

import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;

class InsufficientStorageDialog extends CommonDialog {
    private final String message;

    InsufficientStorageDialog(final RecordService service, Activity activity, BaseDialog.DialogConfig dialogConfig, final String message) {
        super(activity, dialogConfig);
        this.message = message;
    }

    @Override
    protected void initView() {
        // Html.fromHtml lets the colored duration markup built by RecordService show as styled
        // text.
        setText(ResourceUtils.id("m4399_record_id_check_content"), Html.fromHtml(this.message));
        setTextRes(ResourceUtils.id("m4399_record_id_check_tip"), ResourceUtils.string("m4399_record_insufficient_storage_space_tip"));
        setClickListener(ResourceUtils.id("m4399_ope_id_ib_close"), new DismissClickListener(this));
    }
}
