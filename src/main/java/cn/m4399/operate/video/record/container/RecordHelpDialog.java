/*
 * Help dialog for recording, shown on first entry or from the menu's help button. Whether a user
 * has seen it is a boolean in Prefs keyed by uid. Closing it through the positive button or the
 * close icon clears that flag, and opens the menu only when the flag was still set, so only the
 * first close leads on to the menu.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.CommonDialog;
import cn.m4399.operate.provider.AccountProvider;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordHelpDialog extends CommonDialog {
    /**
     * Combined with the current user's uid, so each account has its own first-entry flag.
     */
    static final String PREF_KEY_FIRST_TIME = "key_first_enter";

    public RecordHelpDialog(@NonNull final Activity activity, BaseDialog.DialogConfig config) {
        // The layout has to be set before the CommonDialog constructor reads the config.
        super(activity, withLayout(config));
        setOwnerActivity(activity);
    }

    // The layout has to be set before the base dialog reads the config.
    private static BaseDialog.DialogConfig withLayout(BaseDialog.DialogConfig config) {
        config.setLayout(ResourceUtils.getLayoutId("m4399_record_help_dialog"));
        return config;
    }

    static void showHelpDialog(final Activity activity) {
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();

        config.setTitle(ResourceUtils.getStringId("m4399_record_menu_introduce_title"));
        config.setWidth(ResourceUtils.getDimen("m4399_ope_dialog_width_304"));
        config.setPositive(ResourceUtils.getStringId("m4399_record_menu_introduce_btn"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Mark the first entry as done.
                        if (checkFirstEnter(true)) {
                            // True only on the first close, so this opens the menu once per user.
                            RecordDialogs.RecordMenuDialog.showDialog(activity);
                        }
                    }
                });

        new RecordHelpDialog(activity, config).show();
    }

    /**
     * The default is true and is overwritten with false only when save is true and the flag is
     * still set; the previous value is returned. A first call with save true returns true and
     * stores false, and every later call returns false.
     */
    static boolean checkFirstEnter(boolean save) {
        String key = PREF_KEY_FIRST_TIME + "_" + AccountProvider.getInstance().getUser().uid;
        boolean firstTime = Prefs.getBoolean(key, true);
        if (firstTime && save) {
            Prefs.putBoolean(key, false);
        }
        return firstTime;
    }

    /**
     * Left empty so no actions are bound here; the close icon is bound in setupViews.
     */
    @Override
    protected void setupActions() {
        //No button
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Bound after super.setupViews so the close icon exists when the click is attached.
        bindClick(ResourceUtils.getViewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Mark the first entry as done.
                if (checkFirstEnter(true)) {
                    RecordDialogs.RecordMenuDialog.showDialog(getOwnerActivity());
                }
            }
        });
    }
}
