/*
 * Shows the anti-addiction and face-verification popups held as values in a launch map, as
 * dialogs, bubbles or a tip dialog, and runs the action named by each tapped button. Most show
 * methods take the activity from AccountProvider, return when it is unusable, close the previous
 * dialog or bubble, and keep the new dialog in currentDialog or the new bubble in bubble. Taps go
 * through handleAction, which switches on the action string. For new_popups it looks up the next
 * popup in the same map by the button's target and passes the closed dialog along, so pop_back can
 * show it again.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.AlertPopup;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.ButtonInfo;
import cn.m4399.operate.CheckResult;
import cn.m4399.operate.DialogModel;
import cn.m4399.operate.ExitCallback;
import cn.m4399.operate.FaceVerifyListener;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.LinkConfig;
import cn.m4399.operate.PopupFive;
import cn.m4399.operate.PopupFour;
import cn.m4399.operate.PopupItem;
import cn.m4399.operate.RealNameApi;
import cn.m4399.operate.SessionReporter;
import cn.m4399.operate.account.AccountHelper;
import cn.m4399.operate.account.LoginResults;
import cn.m4399.operate.component.BubbleView;
import cn.m4399.operate.component.CustomerServiceLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.index.UserCenterHelper;
import cn.m4399.operate.faceverify.FaceDetect;
import cn.m4399.operate.faceverify.FaceVerifyAccountInfo;
import cn.m4399.operate.faceverify.FaceVerifyBubble;
import cn.m4399.operate.faceverify.FaceVerifyButton;
import cn.m4399.operate.faceverify.FaceVerifyInfo;
import cn.m4399.operate.faceverify.FaceVerifyNarrativeDialog;
import cn.m4399.operate.faceverify.FaceVerifyNoticeInfo;
import cn.m4399.operate.faceverify.FaceVerifyStatusDialog;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.SdkVersion;
import cn.m4399.operate.support.Toast2;
import cn.m4399.operate.support.ui.BaseDialog;
import cn.m4399.operate.support.ui.LoadingDialog;
import cn.m4399.operate.support.ui.ActivityLauncher;
import cn.m4399.operate.track.page.PageTracker;

import java.util.Map;

class PopupManager {
    /**
     * Package-private so BubbleCallback can hand the live bubble to UrlActionDispatcher;
     * showBubbleInUI and showBubbleDialog each dismiss the previous bubble before replacing it.
     */
    BubbleView bubble;
    /**
     * Receives alert, bubble, dialog and popup items from dispatchPopupItem, and onExit from the
     * exit actions.
     */
    private final PopupListener callback;
    /**
     * Last dialog stored by a show method; visitor dialogs and the tip dialog are not kept here,
     * so dismissAll does not close them.
     */
    private Dialog currentDialog;
    /**
     * Created on the first exit check and reused for later ones.
     */
    private LoadingDialog loadingDialog;
    /**
     * Separate loading dialog for face verification, created on first use.
     */
    private LoadingDialog checkLoadingDialog;
    /**
     * Non-null only while a tip dialog is live; showTipDialog does nothing while it is set.
     */
    private TipDialog tipDialog;
    /**
     * Selects the login or play scene label sent with face-detect requests.
     */
    private boolean login;
    private int bubbleSizePx;

    PopupManager(PopupListener listener) {
        callback = listener;
    }

    /**
     * Runs when a tip dialog finishes: looks up the next popup under key and hands it to the
     * listener, except PopupFour, which is shown here directly. Every handled type but BubbleModel
     * is first marked as a shown popup. Nothing happens for a null map, a missing key or any other
     * value type, including the face-verification types that showNewPopups handles.
     */
    private void dispatchPopupItem(final Map<String, Object> launch, String key) {
        final Activity activity = AccountProvider.getInstance().getActivity();
        if (launch != null && launch.containsKey(key)) {
            Object obj = launch.get(key);
            if (obj instanceof AlertPopup) {
                AccountProvider.getInstance().antiAddiction().setPopupShown(true);
                callback.onAlert((AlertPopup) obj, launch);
            } else if (obj instanceof BubbleModel) {
                callback.onBubble((BubbleModel) obj, launch);
            } else if (obj instanceof PopupFour) {
                AccountProvider.getInstance().antiAddiction().setPopupShown(true);
                showVisitorDialog(activity, null, launch, (PopupFour) obj);
            } else if (obj instanceof DialogModel) {
                AccountProvider.getInstance().antiAddiction().setPopupShown(true);
                callback.onDialog((DialogModel) obj, launch);
            } else if (obj instanceof PopupItem) {
                AccountProvider.getInstance().antiAddiction().setPopupShown(true);
                callback.onPopupItem((PopupItem) obj, launch);
            }
        }
    }

    /**
     * Closes the current dialog and the bubble but keeps both references; callers store the
     * replacement right after.
     */
    private void dismissAll() {
        if (this.bubbleSizePx <= 0) {
            this.bubbleSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, ResourceUtils.displayMetrics());
        }
        Dialog dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        BubbleView bubble = this.bubble;
        if (bubble != null) {
            bubble.dismiss();
        }
    }

    /**
     * The field is cleared only after a successful dismiss, which lets showTipDialog create a
     * fresh dialog next time; exceptions are printed and swallowed.
     */
    private void dismissTipDialog() {
        try {
            TipDialog dialog = this.tipDialog;
            if (dialog != null) {
                dialog.dismiss();
                this.tipDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showDialogInUI sends this before opening a notice dialog.
     */
    private void sendDismissBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(AntiActions.ACTION_DISMISS));
    }

    /**
     * Face-verification buttons carry a token for the face_detect action and use switch-account
     * type 25.
     */
    private void handleDefaultButton(final Activity activity,
                                     final Dialog current,
                                     final Dialog pop,
                                     final FaceVerifyButton button,
                                     final Map<String, Object> launch) {
        handleAction(activity, current, pop, button.action, button.target, button.token, launch, 25);
    }

    /**
     * Tip-style buttons have no token and use switch-account type 23; buttonInfo.target becomes
     * the lookup key for new_popups.
     */
    private void handleTipButton(Activity activity, final Dialog current, final Dialog pop, ButtonInfo buttonInfo, final Map<String, Object> map) {
        handleAction(activity, current, pop, buttonInfo.action, buttonInfo.target, null, map, 23);
    }

    /**
     * current is the dialog whose button was pressed and pop the dialog it was opened from; either
     * may be null. action must not be null, since a switch on a null String throws
     * NullPointerException; unknown actions do nothing. switchAccountType is only forwarded to
     * switchAccount.
     */
    private void handleAction(final Activity activity,
                              final Dialog current,
                              final Dialog pop,
                              String action,
                              String type,
                              String token,
                              final Map<String, Object> launch,
                              int switchAccountType) {
        switch (action) {
            case "go_to_gamebox":
                // Launches with AccountProvider's activity rather than the one passed in.
                GameBoxLauncher gameBox = new GameBoxLauncher();
                gameBox.openHome();
                gameBox.launch(AccountProvider.getInstance().getActivity());
                return;
            case "wssfxx":
                ActionLauncher.launch(activity);
                return;
            // Anti-addiction checks are stopped before the process is killed.
            case "kill_process":
                AccountProvider.getInstance().antiAddiction().stop();
                SdkVersion.killProcess(AccountProvider.getInstance().getActivity());
                return;
            case "exit_popup":
                showExitPopup(activity, current, pop, launch);
                return;
            // Unlike exit_popup, notifies the listener at once without a server check, then closes
            // both dialogs, resets login results and ends the FV page tracking started in
            // showAlertDialog.
            case "fv_exit_popup":
                this.callback.onExit(launch);
                dismissDialogs(current, pop);
                LoginResults.reset();
                AccountProvider.getInstance().tracker().leave(PageTracker.Page.FV);
                return;
            // current is the dialog handed to FaceDetect; whether the button has a token decides
            // between a direct request and a face check first.
            case "face_detect":
                checkRealName(current, token, launch);
                return;
            case "switch_account":
                switchAccount(activity, current, pop, switchAccountType);
                return;
            case "exit_game":
                exitGame(activity, current, pop);
                return;
            // Goes back one level: with current a new popup and pop the one it replaced, closing
            // current and re-showing pop restores the previous screen; with a null pop it only
            // closes.
            case "pop_back":
                if (current != null) {
                    current.dismiss();
                }
                if (pop != null) {
                    pop.show();
                }
                return;
            // type holds the button target, used as the launch-map key. Popup types that take a
            // back dialog get current before current is closed, so a later pop_back in them
            // re-shows it; e.g. target "k" mapped to a PopupItem shows the button popup with
            // current as its back dialog.
            case "new_popups":
                showNewPopups(activity, current, launch, type);
                dismissDialogs(current, pop);
                return;
            default:
                return;
        }
    }

    /**
     * Reports the session end, shuts down AppContext, closes both dialogs, stops anti-addiction
     * checks and closes the user center, in that order.
     */
    private void exitGame(final Activity activity, final Dialog dialog, final Dialog dialog2) {
        SessionReporter.report(false, new ExitCallback());
        AppContext.getInstance().shutdown();
        dismissDialogs(dialog, dialog2);
        AccountProvider.getInstance().antiAddiction().stop();
        UserCenterHelper.close(activity);
    }

    /**
     * Dialogs stay open unless a switch reports success; either callback ends FV page tracking on
     * success, but only the first closes the dialogs.
     */
    private void switchAccount(final Activity activity, final Dialog dialog, final Dialog dialog2, int type) {
        AccountHelper.switchAccount(activity, type, new Callback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    PopupManager.this.dismissDialogs(dialog, dialog2);
                    AccountProvider.getInstance().tracker().leave(PageTracker.Page.FV);
                }
            }
        }, new Callback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess()) {
                    AccountProvider.getInstance().tracker().leave(PageTracker.Page.FV);
                }
            }
        });
    }

    /**
     * Re-runs the anti-addiction check for the current user behind a loading dialog before letting
     * the player leave. On an error result the message is toasted and both dialogs stay open.
     * Otherwise onExit runs, the dialogs close, login results are reset when the result calls for
     * it, and checks resume.
     */
    private void showExitPopup(Activity activity, final Dialog dialog, final Dialog dialog2, final Map<String, Object> map) {
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialog(activity, ResourceUtils.string("m4399_ope_loading"));
        }
        this.loadingDialog.show();
        AccountProvider.getInstance().antiAddiction().check(AccountProvider.getInstance().getUser(), true, false, new Callback<CheckResult>() {
            @Override
            public void onResult(Result<CheckResult> result) {
                // Dismissed first so the loading dialog never outlives the request, whatever the
                // outcome.
                PopupManager.this.loadingDialog.dismiss();
                if (LoginResults.isError(result)) {
                    Toast2.show(result.message());
                    return;
                }
                PopupManager.this.callback.onExit(map);
                PopupManager.this.dismissDialogs(dialog, dialog2);
                if (LoginResults.shouldReset(result)) {
                    LoginResults.reset();
                }
                AccountProvider.getInstance().antiAddiction().resume();
                AccountProvider.getInstance().tracker().leave(PageTracker.Page.FV);
            }
        });
    }

    /**
     * dialog is the back dialog for pop_back. The visitor dialog itself is never stored in
     * currentDialog, so dismissAll and release do not close it; its buttons close it through
     * handleAction.
     */
    private void showVisitorDialog(final Activity activity, final Dialog dialog, final Map<String, Object> launch, final PopupFour popup) {
        BaseDialog.DialogConfig dialogConfig = new BaseDialog.DialogConfig();
        dialogConfig.layout(ResourceUtils.layout("m4399_ope_aga_visitor_dialog"));
        dialogConfig.width(ResourceUtils.dimen("m4399_ope_dialog_width_big"));
        dialogConfig.positive(popup.positiveText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The clicked interface is the VisitorDialog built below, so it is passed as
                // current.
                PopupManager.this.handleTipButton(activity, (VisitorDialog) dialogInterface, dialog, popup.positiveButton(), launch);
            }
        });
        dialogConfig.negative(popup.negativeText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PopupManager.this.handleTipButton(activity, (VisitorDialog) dialogInterface, dialog, popup.negativeButton(), launch);
            }
        });
        new VisitorDialog(activity, popup, dialogConfig).show();
    }

    /**
     * Shows the value under key directly, not through the listener. Only showAlertDialog marks the
     * popup as shown on this path. dialog is forwarded as the back dialog for AlertPopup,
     * PopupFour, PopupItem and FaceVerifyAccountInfo. Unknown types and missing keys do nothing.
     */
    private void showNewPopups(final Activity activity, final Dialog dialog, final Map<String, Object> launch, String key) {
        if (launch == null || !launch.containsKey(key)) {
            return;
        }
        Object obj = launch.get(key);
        if (obj instanceof AlertPopup) {
            showPopup((AlertPopup) obj, launch, dialog);
        } else if (obj instanceof BubbleModel) {
            showBubbleInUI((BubbleModel) obj, launch);
        } else if (obj instanceof PopupFour) {
            showVisitorDialog(activity, dialog, launch, (PopupFour) obj);

        } else if (obj instanceof DialogModel) {
            showDialogInUI((DialogModel) obj, launch);
        } else if (obj instanceof PopupItem) {
            showButtonPopup((PopupItem) obj, launch, dialog);
        } else if (obj instanceof FaceVerifyInfo) {
            showAlertDialog((FaceVerifyInfo) obj, launch);
        } else if (obj instanceof FaceVerifyAccountInfo) {
            showPopupDialog((FaceVerifyAccountInfo) obj, launch, dialog);
        }
    }

    /**
     * 打开游戏盒，不满足条件时打开 BBS 页面
     */
    final void openGameBox(final Activity activity, final LinkConfig entity) {
        // The game box is used only when the entity has a non-zero code and an app handles the
        // router action in the game center package. Otherwise, e.g. code 0 with the box installed,
        // the url opens in the BBS fragment with the title as header. An unusable activity or null
        // entity only logs a warning.
        if (!ActivityChecker.isUsable(activity)) {
            Logger.warn("WARNING:  error for activity is null");
        } else if (entity == null) {
            Logger.warn("WARNING:  error for entity is null");
        } else {
            boolean hasGameBox = ActivityChecker.hasHandler("com.m4399.gamecenter.action.ROUTER", "com.m4399.gamecenter");
            boolean hasCode = entity.code != 0;
            if (hasCode && hasGameBox) {
                GameBoxLauncher gameBox = new GameBoxLauncher();
                gameBox.route(entity.code, entity.extra, "extra_main_anti");
                gameBox.launch(activity);
            } else {
                ActivityLauncher.LaunchBuilder request = CustomerServiceLauncher.newBuilder();
                request.fragment(BBSFragment.class);
                request.header(entity.title);
                request.mode(1);
                request.url(entity.url);
                request.start(activity, OperateActivity.class);
            }
        }
    }

    /**
     * 关闭弹窗
     */
    private void dismissDialogs(Dialog dialog, Dialog dialog2) {
        // Either dialog may be null.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (dialog2 != null) {
            dialog2.dismiss();
        }
    }

    /**
     * A null or empty token asks FaceDetect for the maintain status at once. Otherwise the token
     * is verified first behind checkLoadingDialog and the resulting status is sent. Either way the
     * returned info goes to showAlertDialog, which replaces the current dialog.
     */
    private void checkRealName(final DialogInterface dialog, final String token, final Map<String, Object> map) {
        if (TextUtils.isEmpty(token)) {
            FaceDetect.requestFaceDetect(dialog, FaceDetect.FaceStatus.maintain.name(), this.login ? FaceDetect.Scene.login.label : FaceDetect.Scene.play.label, new Callback<FaceVerifyInfo>() {
                @Override
                public void onResult(Result<FaceVerifyInfo> result) {
                    PopupManager.this.showAlertDialog(result.data(), map);
                }
            });
            return;
        }

        Activity activity = AccountProvider.getInstance().getActivity();

        // Built from the activity at first use and reused after that.
        if (this.checkLoadingDialog == null) this.checkLoadingDialog = new LoadingDialog(activity, ResourceUtils.string("m4399_ope_loading"));
        this.checkLoadingDialog.show();
        RealNameApi.verifyFace(activity, AccountProvider.getInstance().getConfig().game.key, AccountProvider.getInstance().getUser().uid, token, new FaceVerifyListener() {
            @Override
            public void onResult(int code, String msg, String token) {
                PopupManager.this.checkLoadingDialog.dismiss();
                // Code 184 only toasts the message; no status request follows and the screen stays
                // as it is.
                if (code == 184) {
                    Toast2.show(msg);
                    return;
                }
                // Maps the verify code to a status: 200 is success, 201 is limit, anything else,
                // e.g. 500, is fail.
                FaceDetect.FaceStatus status = switch (code) {
                    case 200 -> FaceDetect.FaceStatus.success;
                    case 201 -> FaceDetect.FaceStatus.limit;
                    default -> FaceDetect.FaceStatus.fail;
                };
                FaceDetect.requestFaceDetect(dialog,
                        status.name(),
                        login ? FaceDetect.Scene.login.label : FaceDetect.Scene.play.label,
                        new Callback<FaceVerifyInfo>() {
                            @Override
                            public void onResult(Result<FaceVerifyInfo> result) {
                                PopupManager.this.showAlertDialog(result.data(), map);
                            }
                        });

            }
        });
    }

    /**
     * dialog is the back dialog for both narrative buttons, which take the face-verification
     * action path. Nothing is shown if the activity is unusable.
     */
    private void showPopupDialog(FaceVerifyAccountInfo anti, Map<String, Object> map, Dialog dialog) {
        Activity activity = AccountProvider.getInstance().getActivity();
        if (!ActivityChecker.isUsable(activity)) {

            return;
        }
        dismissAll();

        // Each lambda casts its DialogInterface to the narrative dialog receiving the click and
        // passes it as current.
        currentDialog = new FaceVerifyNarrativeDialog(activity, anti,
                (dialog1, which) -> handleDefaultButton(activity, (FaceVerifyNarrativeDialog) dialog1, dialog, anti.firstButton, map),
                (dialog1, which) -> handleDefaultButton(activity, (FaceVerifyNarrativeDialog) dialog1, dialog, anti.secondButton, map));

        currentDialog.show();

    }

    /**
     * Both listeners pass currentDialog as read at click time, which is this dialog unless another
     * show call has replaced it since.
     */
    public void showButtonPopup(final PopupItem anti, final Map<String, Object> map, final Dialog dialog) {
        final Activity activity = AccountProvider.getInstance().getActivity();
        if (ActivityChecker.isUsable(activity)) {
            dismissAll();
            AntiAddictionDialog antiAddictionDialog = new AntiAddictionDialog(activity, anti);
            antiAddictionDialog.setCloseListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupManager.this.handleTipButton(activity, PopupManager.this.currentDialog, dialog, anti.closeButton, map);
                }
            });
            antiAddictionDialog.setAccountListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupManager.this.handleTipButton(activity, PopupManager.this.currentDialog, dialog, anti.switchAccountButton, map);
                }
            });
            this.currentDialog = antiAddictionDialog;
            antiAddictionDialog.show();
        }
    }

    /**
     * Set before face verification to choose the login scene over play.
     */
    void setLogin(boolean login) {
        this.login = login;
    }

    /**
     * One try block wraps all three steps, so an exception is printed and the remaining steps are
     * skipped.
     */
    public void release() {
        try {
            if (this.currentDialog != null) {
                this.currentDialog.dismiss();
            }
            if (this.bubble != null) this.bubble.destroy();
            dismissTipDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the tip dialog without dispatching its next item, which only its own callback does.
     */
    public void dismissTip() {
        dismissTipDialog();
    }

    /**
     * Replaces any previous bubble with a face-verification bubble. The action button is added
     * only when its action is non-empty, and its text is parsed as HTML.
     */
    public void showBubbleDialog(FaceVerifyNoticeInfo anti, final Map<String, Object> map) {
        final Activity activity = AccountProvider.getInstance().getActivity();
        if (!ActivityChecker.isUsable(activity)) {

            return;
        }
        if (this.bubble != null) {
            this.bubble.dismiss();
        }

        this.bubble = new FaceVerifyBubble().buildBubble(activity, anti);
        // Captured locally so the click closes this bubble even if the field later holds a newer
        // one.
        final BubbleView bubble = this.bubble;
        final FaceVerifyButton faceVerifyButton = anti.button;
        if (!TextUtils.isEmpty(faceVerifyButton.action)) {
            this.bubble.setAction(Html.fromHtml(faceVerifyButton.text), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No dialogs are involved, so current and pop are null and pop_back does
                    // nothing here.
                    PopupManager.this.handleDefaultButton(activity, null, null, faceVerifyButton, map);
                    bubble.dismiss();
                }
            });
        }
        this.bubble.show(activity);
    }

    /**
     * Marks a popup as shown even on the new_popups path, where showNewPopups does not. The two
     * main buttons pass the clicked dialog as current; account and close read currentDialog at
     * click time. None of them has a back dialog.
     */
    public void showAlertDialog(final FaceVerifyInfo anti, final Map<String, Object> map) {
        final Activity activity = AccountProvider.getInstance().getActivity();
        if (!ActivityChecker.isUsable(activity)) {
            return;
        }
        dismissAll();
        AccountProvider.getInstance().antiAddiction().setPopupShown(true);

        FaceVerifyStatusDialog statusDialog = new FaceVerifyStatusDialog(activity, anti,
                (dialog1, which) -> handleDefaultButton(activity, (FaceVerifyStatusDialog) dialog1, null, anti.primaryButton, map),
                (dialog1, which) -> handleDefaultButton(activity, (FaceVerifyStatusDialog) dialog1, null, anti.secondaryButton, map)
        );

        statusDialog.setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupManager.this.handleDefaultButton(activity, PopupManager.this.currentDialog, null, anti.changeAccount, map);
            }
        });
        statusDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupManager.this.handleDefaultButton(activity, PopupManager.this.currentDialog, null, anti.closeButton, map);
            }
        });
        // Opens customer service at anti.link.url instead of running a button action.
        statusDialog.setDoubtListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.LaunchBuilder request = CustomerServiceLauncher.newBuilder();
                request.fragment(CustomerServiceFragment.class);
                request.title(ResourceUtils.string("m4399_ope_index_customer_service_web_title"));
                request.url(anti.link.url);
                request.start(activity, OperateActivity.class);
            }
        });

        currentDialog = statusDialog;
        // FV page tracking starts when the dialog appears; fv_exit_popup, the exit check and a
        // successful account switch end it.
        currentDialog.setOnShowListener((dialog) -> AccountProvider.getInstance().tracker().enter(PageTracker.Page.FV));
        currentDialog.show();
    }

    /**
     * Closes the current dialog and bubble and broadcasts ACTION_DISMISS before showing the
     * notice. Its link view opens anti.link through openGameBox; its positive and negative buttons
     * run tip actions with no back dialog. An unusable activity is logged as an error.
     */
    public void showDialogInUI(final DialogModel anti, final Map<String, Object> map) {
        Logger.debug("showDialogInUI->%s", anti);
        final Activity activity = AccountProvider.getInstance().getActivity();
        if (ActivityChecker.isUsable(activity)) {
            dismissAll();
            sendDismissBroadcast(activity);
            this.currentDialog = new NoticeDialog(activity, anti, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupManager.this.openGameBox(activity, anti.link);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PopupManager.this.handleTipButton(activity, (NoticeDialog) dialogInterface, null, anti.positiveButton(), map);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    PopupManager.this.handleTipButton(activity, (NoticeDialog) dialogInterface, null, anti.negativeButton(), map);
                }
            });
            this.currentDialog.show();
        } else {
            Logger.error("activity is null or isFinishing");
        }
    }

    /**
     * dialog becomes the back dialog for both buttons, so pop_back from here re-shows it.
     */
    public void showPopup(final AlertPopup anti, final Map<String, Object> map, final Dialog dialog) {
        final Activity activity = AccountProvider.getInstance().getActivity();
        if (ActivityChecker.isUsable(activity)) {
            dismissAll();
            AlertPopupDialog antiAddictionDialog = new AlertPopupDialog(activity, anti);
            antiAddictionDialog.setSecondaryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupManager.this.handleTipButton(activity, PopupManager.this.currentDialog, dialog, anti.secondaryButton, map);
                }
            });
            antiAddictionDialog.setPrimaryListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupManager.this.handleTipButton(activity, PopupManager.this.currentDialog, dialog, anti.primaryButton, map);
                }
            });

            this.currentDialog = antiAddictionDialog;
            this.currentDialog.show();
        }
    }

    /**
     * Swaps in a bubble built by BubbleFactory with a BubbleCallback, which routes the bubble's
     * own result through UrlActionDispatcher and then openGameBox. The extra action button follows
     * the same rules as in showBubbleDialog but runs a tip action.
     */
    public void showBubbleInUI(final BubbleModel anti, final Map<String, Object> map) {
        final Activity activity = AccountProvider.getInstance().getActivity();
        if (ActivityChecker.isUsable(activity)) {
            Logger.debug("showBubbleInUI->%s", anti);
            if (this.bubble != null) {
                this.bubble.dismiss();
            }
            this.bubble = BubbleFactory.create(activity, anti, new BubbleCallback(this, activity, anti));
            final BubbleView bubble = this.bubble;
            final ButtonInfo defaultButton = anti.button;
            if (!TextUtils.isEmpty(defaultButton.action)) {
                this.bubble.setAction(Html.fromHtml(defaultButton.text), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PopupManager.this.handleTipButton(activity, null, null, defaultButton, map);
                        bubble.dismiss();
                    }
                });
            }
            this.bubble.show(activity);
        }
    }

    /**
     * Shows at most one tip dialog at a time; while one exists, later calls are ignored even with
     * a different popup. When the dialog reports back, it is closed and the item under
     * anti.nextKey is dispatched, chaining into the next popup.
     */
    public void showTipDialog(final PopupFive anti, final Map<String, Object> map) {
        if (this.tipDialog == null) {
            this.tipDialog = new TipDialog(AccountProvider.getInstance().getActivity(), anti, new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    // Closing first clears tipDialog, so a later showTipDialog call is not
                    // ignored.
                    PopupManager.this.dismissTipDialog();
                    PopupManager.this.dispatchPopupItem(map, anti.nextKey);
                }
            });
            this.tipDialog.show();
        }
    }
}
