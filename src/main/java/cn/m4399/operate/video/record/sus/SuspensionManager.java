/*
 * Coordinates the recording floating window: show creates the window and its guide bubble for the
 * current activity, attaches them and registers for account updates, while hide removes both and
 * restores the float button. The window reports back through its Listener, where touches remove
 * the bubble and numbered actions are routed to the record container, sometimes with a save dialog
 * or a clip-success notice. sus and tip are created together and sus is set to null on detach, so
 * a non-null sus marks a live window. A UserModel pushed by the observed account source pauses the
 * container.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.VideoLauncher;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;
import cn.m4399.operate.video.record.container.RecordContainerManager;

import java.util.Observable;
import java.util.Observer;

/**
 * 管理录屏悬浮窗
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SuspensionManager implements SuspensionWindow.Listener, Observer {
    /**
     * Eager singleton. tip is created together with sus in show and is not cleared in detach.
     */
    private static final SuspensionManager instance = new SuspensionManager();

    private SuspensionWindow sus;
    private BubbleTip tip;

    public static SuspensionManager getInstance() {
        return instance;
    }

    /**
     * The sus check stands in for tip's presence, because tip is assigned together with sus in
     * show.
     */
    @Override
    public void onTouch() {
        if (sus != null) {
            tip.remove();
        }
    }

    /**
     * message means something different per cmd: for 3 it is the output path shown in the save
     * dialog, for 2 it goes to checkVideoDuration, and for 1 the exact string "true" makes
     * recording stop with true before the window is removed.
     */
    @Override
    public void onAction(int cmd, String message) {
        RecordContainerManager container = getRecordContainer();
        Activity host = AccountProvider.getInstance().getActivity();
        switch (cmd) {
            case 3:
                // The save dialog opens before stopRecording runs.
                showSaveDialog(host, message);
                container.stopRecording(host, false);
                break;
            case 2:
                ClipSuccessDialog.showAutoDismiss(host);
                container.checkVideoDuration(host, message);
                break;
            case 5:
                Toast2.show(
                        ResourceUtils.getStringId("m4399_record_suspension_interrupt_save"));
                container.stopRecording(host, false);
                break;
            case 1:
                if ("true".equals(message)) {
                    container.stopRecording(host, true);
                }
                // For 1 the window is detached before checkPermissionAndShow, so the old window is
                // gone when the container starts its own flow.
                detach();
                container.checkPermissionAndShow(host);
                break;
            case 4:
                container.showContainer(host, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * 显示录制完成后的保存弹窗
     */
    private void showSaveDialog(final Activity activity, String outputPath) {
        String videoName = "<font color='#54ba3d'>" + outputPath + "</font>";
        final BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.setWidth(ResourceUtils.getDimen("m4399_dialog_width_medium"));
        config.setLayout(ResourceUtils.getLayoutId("m4399_record_sus_confirm_success_dialog"));
        config.setTitle(Html.fromHtml(ResourceUtils.getString(
                ResourceUtils.getStringId("m4399_record_suspension_dialog_title"),
                videoName)));
        config.setPositiveButton(ResourceUtils.getStringId("m4399_record_suspension_dialog_btn_positive"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        // The negative button reads the video path and title from the repository at click time,
        // not when the dialog is built.
        config.setNegativeButton(ResourceUtils.getStringId("m4399_record_suspension_dialog_btn_negative"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        VideoLauncher.launch(AccountProvider.getInstance().getActivity(),
                                getRecordContainer().recordRepository.getVideoPath(false),
                                getRecordContainer().recordRepository.getVideoTitle());
                    }
                }
        );
        new SaveTipDialog(activity, config,
                ResourceUtils.getStringId("m4399_record_suspension_dialog_msg_save")).show();
    }

    /**
     * The user center and float button are hidden on every call; the attached check then stops the
     * guide and attach from running a second time for the same window.
     */
    private void onShown(boolean full) {
        UserCenterHelper.close(AccountProvider.getInstance().getActivity());
        AccountProvider.getInstance().getFloatButton().hide();
        if (sus.isAttached()) {
            return;
        }
        // 如果完整显示，且是首次启动，显示“点击选择”的浮窗
        if (full) {
            // Shown only in full mode, and only once per user because of BubbleTip's preference
            // flag.
            tip.showGuide();
        }
        sus.setListener(this);
        sus.attach();
    }

    /**
     * The float button is restored whenever it exists, even with no window open; the listener is
     * cleared before detaching so no further callbacks reach this manager.
     */
    private void detach() {
        if (AccountProvider.getInstance().hasFloatButton()) {
            // 恢复 floating button 的默认状态
            AccountProvider.getInstance().getFloatButton().restore();
        }

        if (sus != null) {
            sus.setListener(null);
            sus.detach();
            tip.remove();
            sus = null;
        }
    }

    public void hide() {
        detach();
    }

    /**
     * With a window already present, show only expands or collapses it; otherwise a new window is
     * built, and only for a valid activity, leaving sus null if the activity is invalid.
     */
    public void show(boolean full) {
        if (sus == null) {
            Activity activity = AccountProvider.getInstance().getActivity();
            if (ActivityChecker.isValid(activity)) {
                // sus is null here, so this call only restores the float button.
                detach();
                sus = new SuspensionView(activity, new SuspensionView.SuspensionOptions(), full).create();
                tip = new BubbleTip(activity);
                onShown(full);
                AccountProvider.getInstance().registerObserver(this);
            }
            return;
        }

        if (full) {
            sus.expand();
        } else {
            sus.collapse();
        }
    }

    public boolean isShowing() {
        return sus != null && sus.isAttached();
    }

    public RecordContainerManager getRecordContainer() {
        return RecordContainerManager.getInstance();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            getRecordContainer().onContainerPaused(AccountProvider.getInstance().getActivity());
        }
    }

    /**
     * Resolves the message from its id at construction using the activity's getString, puts it
     * into the stub message view, and wires the close icon to dismiss.
     */
    private static class SaveTipDialog extends CommonDialog {
        private final CharSequence message;

        public SaveTipDialog(Activity context, BaseDialog.DialogConfig config, int messageId) {
            super(context, config);
            message = context.getString(messageId);
        }

        @Override
        protected void initView() {
            ((TextView) findViewById(
                    ResourceUtils.getViewId("m4399_component_stub_msg_view"))).setText(message);
            setOnClick(ResourceUtils.getViewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
