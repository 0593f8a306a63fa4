/*
 * Gates the game on CD-key activation. start() succeeds at once when a stored activation flag is
 * set. Otherwise it re-checks a saved key behind a loading indicator, or asks for a key in a
 * dialog. A key is first checked locally by isValidCdkey, then signed with the current time and
 * sent to the server, where only CdkeyCheckResponse decides success. Accepted keys are saved in
 * Prefs and reported through the callback. cancel() sets a flag that stops requests still in
 * flight from calling the callback or opening the dialog again.
 */
package cn.m4399.operate;

import static cn.m4399.operate.support.ResourceUtils.dimen;
import static cn.m4399.operate.support.ResourceUtils.getString;
import static cn.m4399.operate.support.ResourceUtils.layoutId;
import static cn.m4399.operate.support.ResourceUtils.stringId;
import static cn.m4399.operate.support.ResourceUtils.styleId;
import static cn.m4399.operate.support.ResourceUtils.viewId;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import cn.m4399.operate.RequestRunner.RequestTask;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Activation of the game by CD key.
 */
public class CdkeyActivation implements LaunchCheck {
    private final Activity activity;
    private final Callback<Void> callback;
    private BaseDialog dialog;
    /**
     * Set only by cancel() and never cleared, so an instance cannot be restarted after it is
     * cancelled.
     */
    private boolean cancelled;

    CdkeyActivation(@NonNull final Activity activity, @NonNull final Callback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Checks the format of a CD key: its last char must be the first char of the digest of the rest.
     *
     * @param cdkey The CD key.
     * @return True if the format is valid.
     */
    public static boolean isValidCdkey(@Nullable CharSequence cdkey) {
        // Keys shorter than 10 chars fail before any digest is computed. For a 12-char key, the
        // first 11 chars are digested and the 12th char must equal the digest's first char.
        return cdkey != null && cdkey.length() >= 10 &&
                cdkey.charAt(cdkey.length() - 1) ==
                        FileVerifier.digest(cdkey.subSequence(0, cdkey.length() - 1).toString())
                                .charAt(0);
    }

    private void rememberAndComplete(@NonNull String cdkey) {
        // The key is rewritten only when it differs from the stored one, so re-checking a saved
        // key costs no write.
        if (!cdkey.equals(getSavedCdk())) {// Refresh local cdkey
            saveCdk(cdkey);
        }

        finishWithSuccess();
    }

    /**
     * Results reach the callback in two ways: synchronously for local failures (empty or malformed
     * key) or asynchronously from the network request, never both.
     */
    private void verifyCdkey(@NonNull final String cdkey,
                             @NonNull final Callback<Void> callback) {
        Result<Void> checked;
        // Local failures use code 0 and a string resource id as message, so no request is sent for
        // keys that cannot pass.
        if (cdkey.length() <= 0) {
            checked = new Result<>(0,
                    false, stringId("m4399_ea_activation_empty"));
        } else if (!isValidCdkey(cdkey)) { // CDKEY format invalidation.
            checked = new Result<>(0,
                    false, stringId("m4399_ea_activation_invalid"));
        } else {
            // The same millisecond string goes into both the sign and the time param, so the two
            // always match.
            String time = System.currentTimeMillis() + "";
            String sign =
                    FileVerifier.digest("SIGN_KEY_PLACEHOLDER&cd_key=" + cdkey + "&time=" + time);
            ApiRequest request = ApiRequest.create();
            request.url("https://api.example/openapi/cdkey-check.html");
            request.param("device", AccountProvider.getInstance().getDeviceId());
            request.param("cd_key", cdkey);
            request.param("time", time);
            request.param("sign", sign);
            // The typed response is rewrapped as Result<Void>, keeping the outcome and dropping
            // the empty parsed body.
            request.execute(CdkeyCheckResponse.class,
                    new Callback<CdkeyCheckResponse>() {
                        @Override
                        public void onResult(Result<CdkeyCheckResponse> idc) {
                            callback.onResult(new Result<>(idc));
                        }
                    });

            // Returning here skips the synchronous callback below; the request callback reports
            // instead.
            return;
        }

        callback.onResult(checked);
    }

    private void finishWithSuccess() {
        // Guarding on cancelled keeps a late success from reaching a caller that already
        // cancelled.
        if (!cancelled) callback.onResult(Result.SUCCESS);
    }

    private void runCdkeyCheck(@NonNull final String cdkey) {
        // Used only for a key saved by an earlier run. A rejected saved key falls back to the
        // input dialog rather than failing the whole check.
        RequestRunner.submitWithLoading(activity, new RequestTask<Void>() {
            @Override
            public void perform(@NonNull Callback<Void> income) {
                verifyCdkey(cdkey, income);
            }
        }, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> idc) {
                if (idc.isSuccess()) {
                    rememberAndComplete(cdkey);
                } else {
                    showInputDialogIfActive();
                }
            }
        }).start();
    }

    @Nullable
    private String getSavedCdk() {
        // Null means no key was ever accepted, which start() uses to skip straight to the dialog.
        return Prefs.getString("ea_activated_cdk", null);
    }

    private void saveCdk(@NonNull String cdkey) {
        Prefs.putString("ea_activated_cdk", cdkey);
    }

    private void launchGame() {
        ProviderConfig.GameBox launchInfo = AccountProvider.getInstance().getConfig().gameBox;
        ProviderConfig.Activation gameInfo = AccountProvider.getInstance().getConfig().activation;

        // The same return label is passed to every launch type below.
        String back = getString(stringId("m4399_action_return"));
        try {
            // Types 1 and 2 take the package from the game-box config, while types 3 to 5 take it
            // from the activation config. Any other value only shows a toast.
            switch (gameInfo.launchType) {
                case 1:
                    AppLauncher launcher = new AppLauncher();
                    launcher.toGameBox();
                    launcher.packageName(launchInfo.packageName);
                    launcher.backText(back);
                    launcher.newTask(true);
                    launcher.launch(activity);
                    break;
                case 2:
                    launcher = new AppLauncher();
                    // Non-numeric detailId or detailType throws NumberFormatException here, which
                    // the catch turns into the launch-error toast.
                    launcher.toGameDetail(
                            Integer.parseInt(gameInfo.detailId), Integer.parseInt(gameInfo.detailType), ""
                    );
                    launcher.packageName(launchInfo.packageName);
                    launcher.backText(back);
                    launcher.newTask(true);
                    launcher.launch(activity);
                    break;
                case 3:
                    launcher = new AppLauncher();
                    launcher.packageName(gameInfo.targetPackage);
                    launcher.backText(back);
                    launcher.newTask(true);
                    launcher.launch(activity);
                    break;
                case 4:
                    launcher = new AppLauncher();
                    launcher.toMiniGame(gameInfo.miniGameId, gameInfo.miniGamePackage);
                    launcher.packageName(gameInfo.miniGamePackage);
                    launcher.backText(back);
                    launcher.newTask(true);
                    launcher.launch(activity);
                    break;
                case 5:
                    launcher = new AppLauncher();
                    launcher.toScheme(gameInfo.scheme);
                    launcher.packageName(gameInfo.schemePackage);
                    launcher.backText(back);
                    launcher.newTask(true);
                    launcher.launch(activity);
                    break;
                default:
                    Toast2.show(stringId("m4399_ea_activation_type_unknown"));
                    break;
            }

            // Logged after the switch, so it also fires for an unknown type, but not when a launch
            // throws.
            StatEvents.onEvent("dujia-cdkey-yxh");
        } catch (Exception e) {
            Logger.error(e);
            Toast2.show(stringId("m4399_ea_activation_launch_error"));
        }
    }

    private void showInputDialog() {
        BaseDialog.DialogConfig config = new BaseDialog.DialogConfig();
        config.layout(layoutId("m4399_ea_activation_dialog"));
        config.width(dimen("m4399_ope_dialog_width_304"));
        config.theme(styleId("m4399.Theme.Dialog.Base"));
        // The dialog cannot be dismissed by the user; it closes only on an accepted key or through
        // cancel().
        config.cancelable(false);
        dialog = new BaseDialog(activity, config) {
            @Override
            public boolean onTouchEvent(@NonNull MotionEvent ev) {
                // Touches are fed to the tracker before normal dialog handling, and the event is
                // never consumed here.
                AccountProvider.getInstance().getTracker().onTouch(ev);
                return super.onTouchEvent(ev);
            }

            @Override
            protected void initData() {
            }

            @Override
            protected void initView() {
                ProviderConfig.Activation info = AccountProvider.getInstance().getConfig().activation;
                setText(viewId("m4399_ea_activation_id_tv_dialog_title"), info.dialogTitle);
                setText(viewId("m4399_ea_activation_id_tv_dialog_get_cdk_text"), info.getCdkText);
                setText(viewId("m4399_ea_activation_id_tv_dialog_confirm_text"), info.confirmText);
                setClick(viewId("m4399_ea_activation_id_btn_dialog_get_cdk"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the launcher leaves the dialog open, so the user can come back
                        // and enter the key obtained there.
                        launchGame();
                    }
                });
                final BaseDialog self = this;
                setClick(viewId("m4399_ea_activation_id_btn_dialog_confirm"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The key is read at click time, so whatever is in the field when confirm
                        // is pressed gets checked.
                        final String cdkey = ((TextView) self.findViewById(
                                viewId("m4399_ea_activation_id_cdk_edt_dialog_input"))
                        ).getText().toString();
                        // This calls verifyCdkey directly, without the loading wrapper used for
                        // saved keys, so no progress UI is shown for typed keys.
                        verifyCdkey(cdkey, new Callback<Void>() {
                            @Override
                            public void onResult(Result<Void> idc) {
                                if (idc.isSuccess()) {
                                    rememberAndComplete(cdkey);
                                    self.dismiss();
                                }

                                // The message toast and the stat event run for both success and
                                // failure; only success saves the key and closes the dialog.
                                Toast2.showText(idc.getMessage());
                                StatEvents.onEvent("dujia-cdkey-jh");
                            }
                        });
                    }
                });
            }
        };
        dialog.show();
    }

    private void showInputDialogIfActive() {
        // Keeps a failed background check from opening a dialog after cancel().
        if (!cancelled) showInputDialog();
    }

    @Override
    public void start() {
        // An activation flag in either preference store skips key checking entirely.
        if (ActivationState.isActivated()) {
            finishWithSuccess();
        } else {
            String cdkey = getSavedCdk();
            if (cdkey != null) {
                runCdkeyCheck(cdkey);
            } else {
                showInputDialogIfActive();
            }
        }
    }

    @Override
    public void cancel() {
        // Nulling the field after dismiss makes a second cancel() a no-op for the dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        cancelled = true;
    }

    private static class CdkeyCheckResponse implements ResponseParser {
        /**
         * Left empty because only the response code matters; there is no body to keep.
         */
        @Override
        public void parse(JSONObject object) {
        }

        @Override
        public boolean isSuccess(int code, JSONObject object) {
            // Success requires the JSON field code to equal 100; the HTTP-level code argument is
            // ignored.
            JsonChecker checker = new JsonChecker();
            checker.expect(100, "code");
            return checker.check(object);
        }
    }

    private static class ActivationState {

        /**
         * Check if activated.
         *
         * @return True if activated.
         */
        private static boolean isActivated() {
            // The second store is opened by name, so activation recorded in either place counts.
            return Prefs.getBoolean("ea_activated", false)
                    || Prefs.open("ea_pref").readBoolean("key_cdkey", false);
        }
    }

}
