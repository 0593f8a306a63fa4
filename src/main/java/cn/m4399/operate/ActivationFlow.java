/*
 * Asks a server check endpoint whether the player may proceed, then takes one of three paths:
 * report success, show a prompt that sends the player to a web page, or show a blocking dialog.
 * start() posts the device id and user state, and the parsed CheckResult is routed by
 * handleCheckResult. On success the flow reports to the server first and then to the callback. The
 * prompt path succeeds later, when the activity resumes and shouldSkipCheck() holds. The blocking
 * dialog can restart the whole flow after a countdown, and cancel() closes any open dialog and
 * stops further dialogs and callback results.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.RequestRunner.RequestTask;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.ConfirmDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.component.ActivityLifecycleAdapter;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ResponseParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationFlow implements LaunchCheck {

    /**
     * Receives Result.SUCCESS or Result.FAILURE through notifyResult, and never after cancel().
     */
    private final Callback<Void> callback;
    private final Activity activity;
    /**
     * The blocking dialog; each show replaces it, and cancel() dismisses and clears it.
     */
    private BaseDialog dialog;
    /**
     * The prompt dialog; cancel() dismisses it, and it closes itself when the activity resumes and
     * the check passes.
     */
    private BaseDialog popupDialog;
    /**
     * Set only by cancel(); it is checked before either dialog is shown and before the callback is
     * notified.
     */
    private boolean cancelled;

    ActivationFlow(
            @NonNull final Activity activity,
            @NonNull final Callback<Void> callback
    ) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Allowed with needCheck and no skip shows the prompt, allowed otherwise succeeds at once, and
     * not allowed shows the blocking dialog; for example {allow:true, need_check:true} while
     * shouldSkipCheck() is false shows the prompt.
     */
    private void handleCheckResult(@NonNull final CheckResult execResult) {
        if (execResult.isAllowed()) {
            if (execResult.needsCheck() && !shouldSkipCheck()) {
                showOperateDialog();
            } else {
                onActivated();
            }
        } else {
            showInterceptDialogIfNeeded(execResult);
        }
    }

    private void requestCheck(final Callback<CheckResult> callback) {
        // The task posts the device id and user state as a form; its parsed CheckResult, or its
        // failure, reaches the callback passed in from start().
        RequestRunner.submitWithLoading(this.activity,
                new RequestTask<CheckResult>() {
                    @Override
                    public void perform(@NonNull final Callback<CheckResult> callback) {
                        final Map<String, String> params = new HashMap<>();
                        params.put("device", AccountProvider.getInstance().deviceId());
                        params.put(
                                "state",
                                AccountProvider.getInstance().user().state);

                        final ApiRequest request = ApiRequest.post();
                        request.url("https://api.example/openapiv2/dujia-check.html");
                        request.form(params);
                        request.executeAs(CheckResult.class, callback);
                    }
                },
                callback).start();
    }

    private void notifyResult(boolean result) {
        // Drops results after cancel(), so a request still in flight does not call back a caller
        // that has cancelled.
        if (!cancelled) {
            callback.onResult(result ? Result.SUCCESS : Result.FAILURE);
        }
    }

    private void onActivated() {
        // The report goes out before the callback fires, and its outcome is ignored; it still runs
        // after cancel(), because only notifyResult checks the flag.
        reportActivated();
        notifyResult(true);
    }

    private void showInterceptDialog(@NonNull final CheckResult execResult) {
        final BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.layout(ResourceUtils.layout("m4399_ea_activation_intercept_dialog"));
        config.width(ResourceUtils.dimen("m4399_dialog_width_304"));
        config.cancelable(false);

        // Kept in the field so cancel() can dismiss it; each call builds a new dialog and
        // overwrites the previous reference.
        dialog = new BaseDialog(this.activity, config) {

            // Runs after the countdown: it closes this dialog and calls start() again, so the
            // server is asked anew instead of the player being let through.
            private final Runnable dismissTask = new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    ActivationFlow.this.start();
                }
            };

            @Override
            public void dismiss() {
                super.dismiss();
                // Removing the pending task on every dismiss stops the countdown from restarting
                // the flow once the dialog has been closed by a button or by cancel().
                UiHandler.remove(dismissTask);
            }

            @Override
            public boolean onTouchEvent(@NonNull MotionEvent event) {
                // Touch events are passed to the tracker before normal handling.
                AccountProvider.getInstance().getTracker().onTouch(event);
                return super.onTouchEvent(event);
            }

            @Override
            protected void initData() {
            }

            @Override
            protected void initView() {
                final TextView desc = (TextView) findViewById(ResourceUtils.id(""));
                desc.setMovementMethod(ScrollingMovementMethod.getInstance());
                desc.setText(execResult.getContent());

                setText(ResourceUtils.id(""), execResult.getButtonName());
                setOnClick(
                        ResourceUtils.id(""),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // This button ends the flow as a failure, after handing code 606
                                // to AccountHelper.handleError.
                                AccountHelper.handleError(
                                        ActivationFlow.this.activity, 606, "");
                                dismiss();
                                notifyResult(false);
                            }
                        });
                setOnClick(
                        ResourceUtils.id(""),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // This button leaves the dialog open and launches the entry the
                                // server described, if one was sent.
                                final JSONObject enterObject = execResult.getEnterObject();
                                if (enterObject != null) {
                                    EntryLauncher.Entry enter = new EntryLauncher.Entry();
                                    enter.parse(enterObject);
                                    EntryLauncher.launch(ActivationFlow.this.activity, enter);
                                }
                            }
                        });

                final Long countdown = execResult.getCountdown();
                // With no countdown in the response no timer is set, so the dialog stays until a
                // button or cancel() closes it; a value of 5000 posts the restart with a delay of
                // 5000.
                if (countdown != null) {
                    UiHandler.postDelayed(dismissTask, countdown);
                }
            }
        };
        dialog.show();
    }

    private void showOperateDialogPrompt() {
        // The message, button text, link and checkEnabled all come from the provider's
        // activationPrompt config, not from the check response.
        final ProviderConfig.Prompt promptConfig = AccountProvider.getInstance().config().activationPrompt;
        final BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.message(promptConfig.message);
        config.width(ResourceUtils.dimen("m4399_ope_dialog_width_304"));
        config.theme(ResourceUtils.style("m4399.Theme.Dialog.Base"));
        config.cancelable(false);
        config.positiveButton(
                promptConfig.buttonText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button only opens the web page; success is detected later
                        // by the lifecycle callback, when the player returns to the activity.
                        WebLauncher navigator = new WebLauncher();
                        navigator.url("" + promptConfig.link);
                        navigator.backText(ResourceUtils.getString(ResourceUtils.string("m4399_action_return")));
                        navigator.showBack(true);
                        navigator.open(activity);
                    }
                });
        popupDialog =
                new ConfirmDialog(activity, config) {
                    @Override
                    protected void initView() {
                        // Registered when the view is set up; it reacts only to this flow's
                        // activity, which it compares by identity.
                        ActivationFlow.this.activity.getApplication()
                                .registerActivityLifecycleCallbacks(
                                        new ActivityLifecycleAdapter() {
                                            @Override
                                            public void onActivityDestroyed(
                                                    @NonNull Activity destroyed) {
                                                // Unregistering on destroy stops the application
                                                // from keeping this callback, and through it the
                                                // activity, after the activity is gone.
                                                if (ActivationFlow.this.activity == destroyed) {
                                                    ActivationFlow.this.activity
                                                            .getApplication()
                                                            .unregisterActivityLifecycleCallbacks(
                                                                    this);
                                                }
                                            }

                                            @Override
                                            public void onActivityResumed(
                                                    @NonNull Activity resumed) {
                                                // Each resume tests shouldSkipCheck() again; once it
                                                // holds, success is reported, the prompt closes and
                                                // the callback unregisters itself, so it succeeds
                                                // only once.
                                                if (ActivationFlow.this.activity == resumed && shouldSkipCheck()) {
                                                    onActivated();
                                                    dismiss();
                                                    ActivationFlow.this.activity
                                                            .getApplication()
                                                            .unregisterActivityLifecycleCallbacks(
                                                                    this);
                                                }
                                            }
                                        });
                    }
                };
        popupDialog.show();
    }

    private void showInterceptDialogIfNeeded(@NonNull final CheckResult execResult) {
        // A check result that arrives after cancel() is dropped here, and no dialog is shown.
        if (!cancelled) {
            showInterceptDialog(execResult);
        }
    }

    private void reportActivated() {
        // Nothing waits on this report: the empty callback discards the ReportEvent and any
        // failure.
        RequestRunner.submit(this.activity,
                new RequestTask<ReportEvent>() {
                    @Override
                    public void perform(@NonNull Callback<ReportEvent> callback) {
                        final Map<String, String> params = new HashMap<>();
                        params.put("device", AccountProvider.getInstance().deviceId());
                        params.put(
                                "state",
                                AccountProvider.getInstance().user().state);

                        final ApiRequest request = ApiRequest.post();
                        request.url("https://api.example/openapiv2/dujia-activated.html");
                        request.form(params);
                        request.executeAs(ReportEvent.class, callback);
                    }
                },
                new Callback<ReportEvent>() {
                    @Override
                    public void onResult(Result<ReportEvent> result) {
                    }
                })
                .start();
    }

    private void showOperateDialog() {
        if (!cancelled) {
            showOperateDialogPrompt();
        }
    }

    private boolean shouldSkipCheck() {
        // Passes when ActivityChecker.isActive() holds, or when the config's checkEnabled is set
        // and ActivityChecker.isActiveFor passes; the resume handler uses the same test to decide
        // success.
        return ActivityChecker.isActive()
                || (AccountProvider.getInstance().config().activationPrompt.checkEnabled
                && ActivityChecker.isActiveFor(""));
    }

    @Override
    public void start() {
        // A failed request ends the flow as a failure, and a successful one is routed by
        // handleCheckResult.
        requestCheck(
                new Callback<CheckResult>() {
                    @Override
                    public void onResult(Result<CheckResult> result) {
                        if (result.isSuccess()) {
                            handleCheckResult(result.data());
                        } else {
                            notifyResult(false);
                        }
                    }
                });
    }

    @Override
    public void cancel() {
        // Dismissing the blocking dialog also removes its pending countdown task, through the
        // overridden dismiss().
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        // From here on notifyResult and both dialog paths do nothing.
        cancelled = true;
    }

    /**
     * Holds the check response; countdown is boxed so that an absent value (null) can be told
     * apart from zero.
     */
    private static class CheckResult implements ResponseParser {
        private boolean allow;
        private String content;
        private Long countdown;
        private String buttonName;
        private JSONObject enterObject;
        private boolean needCheck;

        @Nullable
        public JSONObject getEnterObject() {
            return enterObject;
        }

        @Nullable
        public String getButtonName() {
            return buttonName;
        }

        @Nullable
        public String getContent() {
            return content;
        }

        @Nullable
        public Long getCountdown() {
            return countdown;
        }

        public boolean isAllowed() {
            return allow;
        }

        public boolean needsCheck() {
            return needCheck;
        }

        @Override
        public boolean isSuccess(int code, JSONObject body) {
            // Success is judged from the body by a JsonChecker set with 200 and "code"; the HTTP
            // code argument is not used.
            final JsonChecker checker = new JsonChecker();
            checker.expect(200, "code");
            return checker.check(body);
        }

        @Override
        public void parse(JSONObject body) {
            // Missing flags default to false, so a body without "allow" is treated as blocked.
            this.allow = body.optBoolean("allow", false);
            this.needCheck = body.optBoolean("need_check", false);

            final Object enterCfgObj = body.opt("config");
            if (enterCfgObj instanceof JSONObject) {
                final JSONObject configObj = (JSONObject) enterCfgObj;
                // Only the first button is read: its name becomes the dialog button text, and its
                // "enter" object becomes the launch target.
                final JSONArray buttons = configObj.optJSONArray("buttons");

                if (buttons != null) {
                    final JSONObject button = buttons.optJSONObject(0);
                    if (button != null) {
                        this.buttonName = button.optString("name");
                        button.optString("func");

                        this.enterObject = button.optJSONObject("enter");
                    }
                }

                // content is read only when config is a JSON object; otherwise it stays null.
                this.content = configObj.optString("content");
            }

            // countdown is set only when the key exists; optLong gives 0 for a value it cannot
            // read as a number, which posts the restart with no delay.
            if (body.has("countdown")) {
                this.countdown = body.optLong("countdown");
            }
        }
    }
}
