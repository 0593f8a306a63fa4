/*
 * Shows the face-verification result dialog from a FaceVerifyInfo. It has a status icon, title and
 * narrative text, an optional switch-account row, a close icon and a question link, plus primary
 * and secondary buttons wired to the caller's listeners. The close, link and account listeners
 * come from the chained setters and are attached in initView, so a listener set after initView
 * runs is not attached. Link taps inside the texts come back through onResult and go to
 * UrlActionDispatcher with the owner activity.
 */
package cn.m4399.operate.faceverify;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.UrlActionDispatcher;

/**
 * 活体识别状态弹窗
 */
public class FaceVerifyStatusDialog extends CommonDialog implements Callback<String> {

    private final FaceVerifyInfo info;
    private View.OnClickListener closeListener;
    private View.OnClickListener doubtListener;
    private View.OnClickListener accountListener;

    public FaceVerifyStatusDialog(@NonNull Activity activity, FaceVerifyInfo info,
                                  DialogInterface.OnClickListener firstOnClickListener,
                                  DialogInterface.OnClickListener secondOnClickListener
    ) {
        super(activity, buildConfig(info, firstOnClickListener, secondOnClickListener));
        this.info = info;
        this.setOwnerActivity(activity);
    }

    /**
     * Static because it runs in the super call, before info is assigned.
     */
    private static BaseDialog.DialogConfig buildConfig(FaceVerifyInfo info, final DialogInterface.OnClickListener firstOnClickListener,
                                                       final DialogInterface.OnClickListener secondOnClickListener) {
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.setContentLayout(ResourceUtils.getLayoutId("m4399_ope_face_verify_status"));
        config.setWidth(ResourceUtils.getDimen("m4399_ope_dialog_width_big"));
        config.setPositive(info.primaryButton.text, firstOnClickListener);
        config.setNegative(info.secondaryButton.text, secondOnClickListener);
        return config;
    }

    @Override
    public void onResult(Result<String> result) {
        UrlActionDispatcher.handleJump(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This runs on every focus change, both gain and loss, so the hide-and-delay below repeats
        // each time.
        super.onWindowFocusChanged(hasFocus);
        //先隐藏占位view, 500ms 后再显示
        final View view = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_view_placeholder"));
        view.setVisibility(View.GONE);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    @Override
    protected void initView() {
        View accountLayout = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_ll_account"));
        TextView account = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_tv_account"));

        View closeView = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_iv_close"));
        //占位view
        View placeholderView = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_view_placeholder"));

        ImageView status = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_iv_status"));
        // Only success, fail and maintain get an icon. Limit (3) and the default 4 leave the
        // layout's image as it is.
        if (info.status == FaceDetect.FaceStatus.success.getCode()) {
            status.setImageResource(ResourceUtils.getDrawableId("m4399_ope_face_verify_success"));
        } else if (info.status == FaceDetect.FaceStatus.fail.getCode()) {
            status.setImageResource(ResourceUtils.getDrawableId("m4399_ope_face_verify_failure"));
        } else if (info.status == FaceDetect.FaceStatus.maintain.getCode()) {
            status.setImageResource(ResourceUtils.getDrawableId("m4399_ope_face_verify_maintenance"));
        }

        AlignTextView statusTv = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_atv_status"));
        AlignTextView narrativeTv = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_atv_narrative"));
        TextView doubtTv = findViewById(ResourceUtils.getViewId("m4399_ope_id_fv_tv_doubt"));


        // An empty change-account text hides the whole account row.
        accountLayout.setVisibility(TextUtils.isEmpty(info.changeAccount.text) ? View.GONE : View.VISIBLE);
        account.setText(info.changeAccount.text);
        accountLayout.setOnClickListener(accountListener);

        // Without a close action the close icon is hidden: INVISIBLE keeps its space when the
        // account row shows, and GONE drops it otherwise. The placeholder is shown only when the
        // close icon is GONE, so one of the two always fills that slot.
        if (TextUtils.isEmpty(info.closeButton.action)) {
            closeView.setVisibility(accountLayout.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }
        placeholderView.setVisibility(closeView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        closeView.setOnClickListener(closeListener);

        statusTv.setAlignText(info.title, ResourceUtils.getColor("m4399_ope_color_333333"), 4.5f, 16);
        narrativeTv.setAlignText(info.content, ResourceUtils.getColor("m4399_ope_color_333333"), 4f, 14);
        if (TextUtils.isEmpty(info.link.name)) {
            doubtTv.setVisibility(View.GONE);
        } else {
            doubtTv.setVisibility(View.VISIBLE);
            // The link name is rendered as HTML. The doubt listener is attached only when the link
            // is shown.
            doubtTv.setText(Html.fromHtml(info.link.name));
            doubtTv.setOnClickListener(doubtListener);
        }

        statusTv.setOnALabelClick(this);
        narrativeTv.setOnALabelClick(this);
    }

    /**
     * Each setter returns this so calls can be chained before the dialog is shown.
     */
    public FaceVerifyStatusDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public FaceVerifyStatusDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }

    public FaceVerifyStatusDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }
}
