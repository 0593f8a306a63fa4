/*
 * Entry dialogs for recording. showMainDialog sends users whose per-uid first-entry flag is still
 * set to the help dialog, and everyone else to RecordMenuDialog. The menu shows the count of valid
 * saved videos, a cut entrance titled with the configured maximum duration, and the settings row.
 * Its buttons open help, a confirmation that stops recording, cut and record entries that request
 * permissions and then open the container through RecordContainerManager with needsLoad true or
 * false, and the video list and settings behind a 500 ms repeat-tap guard. setupViews re-adds the
 * dim-behind flag each time, and clicks that open another dialog clear it first.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.ActionReporter;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.PermissionRequester;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.recorder.video.db.VideoModel;
import cn.m4399.operate.recorder.video.ui.MyVideoFragment;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.video.record.sus.SuspensionManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordDialogs {

    /**
     * Passing false only reads the flag; it is cleared when the help dialog is closed, not here.
     */
    static void showMainDialog(Activity activity) {
        if (RecordHelpDialog.checkFirstEnter(false)) {
            // First user.
            RecordHelpDialog.showHelpDialog(activity);
        } else {
            // Show the main menu.
            RecordDialogs.RecordMenuDialog.showDialog(activity);
        }
    }

    private static RecordContainerManager getRecordManager() {
        return RecordContainerManager.getInstance();
    }

    /**
     * The menu actions hand this activity, not the dialog's owner activity, to stopRecording and
     * showContainer.
     */
    private static Activity getCurrentActivity() {
        return AccountProvider.getInstance().getCurrentActivity();
    }

    static class RecordMenuDialog extends BaseDialog {

        public RecordMenuDialog(@NonNull Context context, BaseDialog.DialogConfig config) {
            super(context, withLayout(config));
            // The cast throws if the context is not an Activity; showDialog always passes one.
            setOwnerActivity((Activity) context);
        }

        // Layout and width have to be set before the base dialog reads the config.
        private static BaseDialog.DialogConfig withLayout(BaseDialog.DialogConfig config) {
            // Layout and width have to be set before the BaseDialog constructor reads the config.
            config.setLayout(ResourceUtils.getLayoutId("m4399_record_menu_main_dialog"));
            config.setWidth(ResourceUtils.getDimen("m4399_dialog_width_medium"));
            return config;
        }

        static void showDialog(final Activity activity) {
            // A fresh config per call, so each menu gets its own layout and width settings.
            BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
            new RecordDialogs.RecordMenuDialog(activity, config).show();
        }

        /**
         * The group must contain the title, prompt and arrow views; the prompt and arrow are made
         * visible here, since the title alone may be all the layout shows by default.
         */
        private void bindMenuItem(ViewGroup group, int menuTitleRes, String prompt) {
            TextView textView = (TextView) group.findViewById(ResourceUtils.getViewId("m4399_record_id_menu_item_tv"));
            textView.setText(menuTitleRes);
            TextView textPrompt = (TextView) group.findViewById(
                    ResourceUtils.getViewId("m4399_record_id_menu_prompt"));
            textPrompt.setVisibility(View.VISIBLE);
            textPrompt.setText(prompt);
            // Show arrow.
            group.findViewById(ResourceUtils.getViewId("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
        }

        private void clearDimFlag() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        /**
         * Window attributes are reapplied and setupViews runs again on every regained focus, so
         * the video count and durations refresh after returning from settings or the video list,
         * and the dim flag cleared by clearDimFlag comes back.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Window window = getWindow();
            if (window != null) {
                window.setAttributes(window.getAttributes());
            }

            if (hasFocus) {
                setupViews();
            }
        }

        @Override
        protected void setupViews() {
            // Count valid local videos.
            ViewGroup myVideo = (ViewGroup) findViewById(ResourceUtils.getViewId("m4399_ope_id_record_menu_my_video"));
            // Only videos that the repository reports as valid are counted; for example, 5 stored
            // videos of which 2 are invalid show a prompt of "3".
            int size = 0;
            for (VideoModel video :
                    getRecordManager().recordRepository.getVideos()) {
                Logger.i(video);
                if (getRecordManager().recordRepository.isValid(video)) {
                    ++size;
                }
            }

            // Cut video
            View cutVideoView = findViewById(ResourceUtils.getViewId("m4399_record_id_entrance_edit"));
            // 1. Icon
            cutVideoView.findViewById(ResourceUtils.getViewId("m4399_id_record_menu_entrance_iv"))
                    .setBackgroundResource(ResourceUtils.getDrawableId("m4399_record_menu_edit"));
            // 2. Title
            TextView title = (TextView) cutVideoView.findViewById(ResourceUtils.getViewId("m4399_id_record_menu_entrance_tv_title"));
            // The max duration is wrapped in a font tag with an "s" suffix (for example "60s") and
            // rendered through Html.fromHtml, so the string resource must take one format
            // argument.
            String cutTitle = ResourceUtils.formatString(ResourceUtils.getStringId("m4399_record_menu_cut_title"),
                    "<font color='#54ba3d'>" + RecordSettings.getMaxDuration() + "s</font>");
            title.setText(Html.fromHtml(cutTitle));
            // 3. Description
            TextView desc = (TextView) cutVideoView.findViewById(ResourceUtils.getViewId("m4399_id_record_menu_entrance_tv_desc"));
            desc.setText(ResourceUtils.getStringId("m4399_record_menu_cut_desc"));

            // My videos.
            bindMenuItem(myVideo, ResourceUtils.getStringId("m4399_record_menu_my_video"),
                    String.valueOf(size));

            // Settings.
            bindMenuItem((ViewGroup) findViewById(ResourceUtils.getViewId("m4399_ope_id_record_menu_set")),
                    ResourceUtils.getStringId("m4399_record_menu_set"), ResourceUtils.formatString(ResourceUtils.getStringId("m4399_record_menu_set_time"), RecordSettings.getMaxDuration()));
            // The settings row gets the single-button background, on top of the prompt and arrow
            // set by bindMenuItem.
            findViewById(ResourceUtils.getViewId("m4399_ope_id_record_menu_set")).
                    setBackgroundResource(ResourceUtils.getDrawableId("m4399_ope_support_dialog_btn_single_bg"));

            //横竖屏适配
            LinearLayout entranceLayout = findViewById(ResourceUtils.getViewId("m4399_record_id_ll_entrance"));
            // Entrances stack vertically in portrait and sit side by side in landscape.
            if (AppContext.getInstance().getConfig().isPortrait()) {
                entranceLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                entranceLayout.setOrientation(LinearLayout.HORIZONTAL);
            }

            // Added on every setupViews; clearDimFlag removes it before another dialog opens over
            // this one.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void setupActions() {
            // Help
            bindClick(ResourceUtils.getViewId("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dim is cleared first so the help dialog is not darkened twice.
                    clearDimFlag();
                    RecordHelpDialog.showHelpDialog(getOwnerActivity());
                }
            });

            // Exit
            bindClick(ResourceUtils.getViewId("m4399_id_record_menu_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDimFlag();
                    final Activity activity = getOwnerActivity();

                    BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
                    config.setTitle(ResourceUtils.getStringId("m4399_record_menu_quit_title"));
                    config.setWidth(ResourceUtils.getDimen("m4399_dialog_width_304"));
                    // The positive button only closes the confirmation; the menu stays open and
                    // recording continues.
                    config.setPositive(ResourceUtils.getStringId("m4399_record_menu_quit_btn_postive"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Hides the suspension window, stops recording with success false (the
                    // temporary file is kept), then closes the confirmation and the menu, in that
                    // order.
                    config.setNegative(ResourceUtils.getStringId("m4399_record_menu_quit_btn_negative"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SuspensionManager.getInstance().hide();
                            getRecordManager().stopRecording(getCurrentActivity(), false);
                            dialog.dismiss();
                            RecordMenuDialog.this.dismiss();
                        }
                    });

                    // setupActions is overridden to adjust margins after the base binds its
                    // actions: 28 dp above the title, and 6 dp above and 10 dp below the message;
                    // both casts assume LinearLayout parents.
                    new ConfirmDialog(activity, config, ResourceUtils.getStringId("m4399_record_menu_quit_msg")) {
                        @Override
                        protected void setupActions() {
                            super.setupActions();
                            // Title
                            TextView tvTitle = (TextView) findViewById(ResourceUtils.getViewId("m4399_id_tv_dialog_title"));
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTitle.getLayoutParams();
                            lp.setMargins(lp.leftMargin, ResourceUtils.dpToPx(28), lp.rightMargin, lp.bottomMargin);
                            tvTitle.setLayoutParams(lp);

                            // Message
                            TextView message = (TextView) findViewById(ResourceUtils.getViewId("m4399_component_tv_message"));
                            lp = (LinearLayout.LayoutParams) message.getLayoutParams();
                            lp.setMargins(lp.leftMargin, ResourceUtils.dpToPx(6), lp.rightMargin, ResourceUtils.dpToPx(10));
                            message.setLayoutParams(lp);
                        }
                    }.show();
                }
            });

            // Cut a video from record.
            bindClick(ResourceUtils.getViewId("m4399_record_id_entrance_edit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Verify permissions
                    new PermissionRequester().request(getOwnerActivity(), getRecordManager().recordRepository.getPermissions(), new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                UserCenterHelper.close(getOwnerActivity());
                                getRecordManager().showContainer(getCurrentActivity(), true, true);
                                ActionReporter.report(64);
                                RecordMenuDialog.this.dismiss();
                            }
                        }
                    });
                }
            });

            // Start recording
            bindClick(ResourceUtils.getViewId("m4399_record_id_entrance_recording"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Verify permissions
                    new PermissionRequester().request(getOwnerActivity(), getRecordManager().recordRepository.getPermissions(), new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                UserCenterHelper.close(getOwnerActivity());
                                // Also reset by force inside showContainer.
                                getRecordManager().state = RecordContainerManager.STATE_PREPARED;
                                // needsLoad false, so resuming skips the FFmpeg load and a pause
                                // stops recording instead of checking the duration.
                                getRecordManager().showContainer(getCurrentActivity(), false, true);
                                ActionReporter.report(78);
                                RecordMenuDialog.this.dismiss();
                            }
                        }
                    });
                }
            });

            // Manage my videos
            bindClick(ResourceUtils.getViewId("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {

                // Per-listener timestamp starting at 0; it is updated on ignored taps too, so
                // rapid tapping stays blocked. Taps at 1000, 1300 and 1700 ms open the list only
                // on the first, since each later tap is under 500 ms after the one before.
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastClickTime > 500) {
                        ActivityLauncher.LaunchBuilder builder = ActivityLauncher.with(getOwnerActivity(), OperateActivity.class);
                        builder.fragment(MyVideoFragment.class);
                        builder.start();
                    }
                    lastClickTime = now;
                }
            });

            // Settings
            bindClick(ResourceUtils.getViewId("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
                // Same repeat-tap guard as the video list, with its own timestamp.
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastClickTime > 500) {
                        // Dim is cleared before the settings dialog opens over the menu.
                        clearDimFlag();
                        RecordSettings.show(getOwnerActivity());
                    }
                    lastClickTime = now;
                }
            });
        }
    }
}
