/*
 * Shows the comment prompt described by a CommentConfig and turns its taps into counter updates, a
 * GameBoxActivity launch, or a countdown restart in CommentManager. The constructor installs a
 * callback on AccountProvider that GameBoxActivity fires later; on success it counts an experience
 * show and closes, and in both outcomes it toasts the matching configured text. Two per-day
 * records are kept in Prefs as "date,count" strings, and CommentManager's limit checks read the
 * same keys. While shown, the dialog observes AccountProvider and closes on any UserModel update.
 */
package cn.m4399.operate.comment;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlActionDispatcher;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CommentDialog extends BaseDialog
        implements Callback<String>, View.OnClickListener, Observer {

    private final CommentConfig config;

    public CommentDialog(@NonNull Activity activity, CommentConfig config) {
        super(activity, dialogConfig());
        setOwnerActivity(activity);
        this.config = config;
        // This replaces any earlier dialog's callback, so only the most recently constructed
        // dialog reacts to the GameBoxActivity result.
        AccountProvider.getInstance().commentCallback = new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                boolean isSuccess = result.isSuccess();
                if (isSuccess) {
                    countExperienceShow();
                    dismiss();
                }
                Toast2.show(isSuccess ? config.commentSuccessText
                                               : config.notCommentText);
            }
        };
    }

    private static DialogConfig dialogConfig() {
        DialogConfig config = new DialogConfig();
        config.layout(ResourceUtils.layout("m4399_ope_comment_dialog"));
        config.width(ResourceUtils.dimen("m4399_dialog_width_304"));
        return config;
    }

    /**
     * A null or empty label hides the button. Otherwise the label is rendered as HTML, and clicks
     * go to onClick.
     */
    private void bindButton(Button button, String label) {
        if (TextUtils.isEmpty(label)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(Html.fromHtml(label));
            button.setOnClickListener(this);
        }
    }

    // Stored as "yyyy-MM-dd,count"; returns true once today's limit is reached.
    private boolean countExperienceShow() {
        String saveData = Prefs.getString("key_comment_experience_again_times", "");
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());
        if (!TextUtils.isEmpty(saveData)) {
            String[] data = saveData.split(",");
            // With experienceTimes 3, a record "today,1" becomes "today,2" and returns false.
            // "today,2" becomes "today,3", also counts a not-prompt, and returns true. "today,3"
            // is left unchanged and returns true.
            if (data[0].equals(date)) {
                if (Integer.parseInt(data[1]) < config.experienceTimes) {
                    Prefs.putString("key_comment_experience_again_times",
                            date + "," + (Integer.parseInt(data[1]) + 1));
                    if ((Integer.parseInt(data[1]) + 1) < config.experienceTimes) {
                        return false;
                    } else {
                        countNotPromptShow();
                    }
                }
                return true;
            }
        }
        // This is reached when the record is empty or from another day. The count restarts at 1
        // for today and false is returned whatever experienceTimes is.
        Prefs.putString("key_comment_experience_again_times", date + "," + 1);
        return false;
    }

    /**
     * Adds at most one not-prompt per day. A record already dated today, or one whose count has
     * reached notPromptTimes, is left unchanged. Otherwise the count rises by one under today's
     * date; with notPromptTimes 3, an earlier-dated record with count 1 becomes "today,2".
     */
    private void countNotPromptShow() {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date());
        String saveData = Prefs.getString("key_comment_not_prompt_times", "");
        if (!TextUtils.isEmpty(saveData)) {
            String[] data = saveData.split(",");
            if (data[0].equals(date)
                    || Integer.parseInt(data[1]) >= config.notPromptTimes) {
                return;
            }
            saveData = date + "," + (Integer.parseInt(data[1]) + 1);
        } else {
            saveData = date + ",1";
        }
        Prefs.putString("key_comment_not_prompt_times", saveData);
    }

    @Override
    public void onResult(Result<String> result) {
        // Receives the string passed back by the message view's label-click hook, registered in
        // initView, and hands it with this dialog to UrlActionDispatcher.
        UrlActionDispatcher.handleJump(AccountProvider.getInstance().getActivity(), this,
                result.data());
    }

    @Override
    public void dismiss() {
        // CommentManager is asked to resume its pending config only when cycleDays is 0. The null
        // check covers a dialog built without a config, which initView closes at once.
        if (config != null && config.cycleDays == 0) {
            AccountProvider.getInstance().commentManager.resumePending();
        }
        AccountProvider.getInstance().unregisterObserver(this);
        super.dismiss();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        // With no config there is nothing to bind, so an error toast shows and the dialog closes
        // before it registers as an observer.
        if (config == null) {
            Toast2.showError(ResourceUtils.string("m4399_error_broken_state"));
            dismiss();
            return;
        }
        // This registration is paired with the unregister call in dismiss.
        AccountProvider.getInstance().registerObserver(this);
        ImageView close = findViewById(
                ResourceUtils.id("m4399_ope_id_iv_close"));
        close.setVisibility(config.hasCloseButton ? View.VISIBLE : View.GONE);
        close.setOnClickListener(this);
        AlignTextView message = findViewById(
                ResourceUtils.id("m4399_ope_id_atv_message"));
        message.setContent(config.message,
                ResourceUtils.color("m4399_ope_color_333333"), 3f,
                16);
        message.setOnALabelClick(this);
        Button top = findViewById(ResourceUtils.id("m4399_ope_id_btn_top"));
        Button negative = findViewById(ResourceUtils.id("m4399_ope_id_btn_negative"));
        Button positive = findViewById(ResourceUtils.id("m4399_ope_id_btn_positive"));
        bindButton(top, config.topButton.label);
        bindButton(negative, config.negativeButton.label);
        bindButton(positive, config.positiveButton.label);
        // The divider between the lower buttons shows only when both the negative and positive
        // buttons are visible.
        findViewById(ResourceUtils.id("m4399_ope_id_line")).setVisibility(
                negative.getVisibility() == View.VISIBLE &&
                        positive.getVisibility() == View.VISIBLE
                ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.id("m4399_ope_id_iv_close")) {
            // Closing through the icon counts as an experience show, just like a successful
            // comment result.
            countExperienceShow();
            dismiss();
        } else if (id == ResourceUtils.id("m4399_ope_id_btn_top")) {
            // The top button opens GameBoxActivity inside OperateActivity with a translucent
            // theme. The dialog stays open; the callback installed in the constructor closes it on
            // success.
            ActivityLauncher.LaunchBuilder launcher = ActivityLauncher.with(getOwnerActivity(),
                    OperateActivity.class);
            launcher.fragment(GameBoxActivity.class);
            launcher.theme(ResourceUtils.style("m4399.Operate.Theme.Activity." +
                    "Translucent"));
            launcher.start();
        } else if (id == ResourceUtils.id("m4399_ope_id_btn_negative")) {
            // The negative button records a not-prompt for today and closes.
            countNotPromptShow();
            dismiss();
        } else if (id == ResourceUtils.id("m4399_ope_id_btn_positive")) {
            // dismiss runs first and may already resume the pending config when cycleDays is 0.
            // The countdown restarts here only while today's experience count stays below the
            // limit.
            dismiss();
            if (!countExperienceShow()) {
                AccountProvider.getInstance().commentManager.startCountdown(config);
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any UserModel notification closes the dialog, and anything dismiss throws is ignored.
        if (arg instanceof UserModel) {
            try {
                dismiss();
            } catch (Throwable th) {
            }
        }
    }
}
