/*
 * Shows the face-verification explanation dialog from a FaceVerifyAccountInfo. The info's two
 * button texts become the positive and negative buttons, wired to the caller's listeners, and its
 * title and content fill two aligned text views. Taps on link labels in either text come back
 * through onResult. They are forwarded with the owner activity to UrlActionDispatcher, which is
 * why the constructor sets the owner activity.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionDispatcher;

/**
 * 活体识别说明弹窗
 */
public class FaceVerifyNarrativeDialog extends CommonDialog implements Callback<String> {

    private final FaceVerifyAccountInfo info;

    public FaceVerifyNarrativeDialog(@NonNull Activity activity, FaceVerifyAccountInfo info,
                                     DialogInterface.OnClickListener firstOnClickListener,
                                     DialogInterface.OnClickListener secondOnClickListener) {
        super(activity, buildConfig(info, firstOnClickListener, secondOnClickListener));
        this.info = info;
        this.setOwnerActivity(activity);
    }

    /**
     * Static because it runs inside the super call, before this.info is assigned, so it reads the
     * buttons from the info argument.
     */
    private static BaseDialog.DialogConfig buildConfig(FaceVerifyAccountInfo info, final DialogInterface.OnClickListener firstOnClickListener, final DialogInterface.OnClickListener secondOnClickListener) {
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.setContentLayout(ResourceUtils.getLayoutId("m4399_ope_face_verify_narrative"));
        config.setWidth(ResourceUtils.getDimen("m4399_ope_dialog_width_big"));
        config.setPositive(info.firstButton.text, firstOnClickListener);
        config.setNegative(info.secondButton.text, secondOnClickListener);

        return config;
    }

    @Override
    public void onResult(Result<String> result) {
        // getOwnerActivity returns the activity set in the constructor.
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void initView() {
        AlignTextView titleTv = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_atv_title"));
        AlignTextView narrativeTv = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_atv_content"));

        // Both texts present: each goes to its own view. Title empty: the content is shown in the
        // title view with the title styling. Title present, content empty: only the title is set.
        if (!TextUtils.isEmpty(info.title) && !TextUtils.isEmpty(info.content)) {
            titleTv.setAlignText(info.title, ResourceUtils.getColor("m4399_ope_color_333333"), 4.5f, 16);
            narrativeTv.setAlignText(info.content, ResourceUtils.getColor("m4399_ope_color_333333"), 4f, 14);
        } else {
            titleTv.setAlignText(TextUtils.isEmpty(info.title) ? info.content : info.title,
                    ResourceUtils.getColor("m4399_ope_color_333333"), 4.5f, 16);
        }

        // Both views get the link handler, even when the content view was left without text.
        titleTv.setOnALabelClick(this);
        narrativeTv.setOnALabelClick(this);
    }
}
