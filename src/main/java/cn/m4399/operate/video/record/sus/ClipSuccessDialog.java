/*
 * A top-anchored dialog telling the user a clip succeeded, shown 3 seconds after showAutoDismiss
 * through the record container's delayed queue. Once shown it dismisses itself after another 3
 * seconds unless a scroll gesture already dismissed it, and any scroll on the dialog dismisses it
 * at once. Every dismiss asks the container to start recording again on the owner activity unless
 * the container's state is 1.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.video.record.container.RecordContainerManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ClipSuccessDialog extends BaseDialog {
    private GestureDetector gestureDetector;
    private boolean scrolled;

    ClipSuccessDialog(@NonNull Activity host, BaseDialog.DialogConfig config) {
        super(host, configure(config));
        setOwnerActivity(host);
    }

    /**
     * Static so it can run inside the super constructor call; it changes and returns the same
     * config object it was given.
     */
    private static BaseDialog.DialogConfig configure(BaseDialog.DialogConfig config) {
        config.setLayout(ResourceUtils.getLayoutId("m4399_record_sus_bubble_clip_success"));
        config.setWidth(ResourceUtils.getDimen("m4399_ope_record_dialog_width_big_elevation"));
        config.setAnimation(
                ResourceUtils.getStyleId("m4399.Operate.Anim.Record.ClipSuccess"));
        config.setTheme(ResourceUtils.getStyleId("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess"));
        return config;
    }

    /**
     * 3s 后显示剪切成功的提示
     */
    static void showAutoDismiss(final Activity activity) {
        // 显示剪切成功
        RecordContainerManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ClipSuccessDialog(activity, new BaseDialog.DialogConfig()).show();
            }
        }, 3 * 1000);
    }

    /**
     * Both the timer and the scroll path end here, so both can trigger startRecording, which uses
     * the owner activity set in the constructor.
     */
    @Override
    public void dismiss() {
        // 剪切成功的 dialog dismiss 后，如果录屏还未还原，则恢复录屏。
        if (RecordContainerManager.getInstance().getState() != 1) {
            RecordContainerManager.getInstance().startRecording(getOwnerActivity());
        }
        super.dismiss();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    protected void initWindow() {
        setupDefaultWindow();

        // 设置 window 参数
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Landscape with a nonzero cutout position adds the cutout height to the 20 dp top offset;
        // for example a 40 px cutout at density 2 gives 40 + 40 = 80 px, otherwise the offset
        // stays 40 px.
        params.y = AppContext.getInstance().getConfig().isLandscape() && ActivityUtils.getCutoutPosition() != 0 ?
                ResourceUtils.dpToPx(20) + ActivityUtils.getCutoutHeight(getOwnerActivity()) : ResourceUtils.dpToPx(20);
        window.setAttributes(params);
        window.setGravity(Gravity.TOP);
    }

    @Override
    protected void initView() {
        // 初始化 view 的内容
        //  手动设置 Elevation
        findViewById(ResourceUtils.getViewId("m4399_record_clip_success_ll"))
                .setElevation(ResourceUtils.dpToPx(4));

        // 定时隐藏
        RecordContainerManager.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!scrolled) {
                    ClipSuccessDialog.this.dismiss();
                }
            }
        }, 3 * 1000);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                ClipSuccessDialog.this.dismiss();
                scrolled = true;
                return true;
            }
        });
    }
}
