/*
 * Drives periodic anti-addiction checks for one user. check sends the user's state to CHECK_URL
 * and shows the answer's popups; on success it posts a recheck on the main thread after the
 * answer's interval. The recheck repeats check in the play scene with no callback, so the loop
 * runs until stop, a failed answer or a zero interval. popupShown gates display: while a blocking
 * popup is open, answers only update the interval, and onExit, setPopupShown or stop clear it.
 * PopupManager has this object as its listener, so popups it chains come back here and are shown
 * through it.
 */
package cn.m4399.operate.aga.anti;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import cn.m4399.operate.AlertPopup;
import cn.m4399.operate.BubbleModel;
import cn.m4399.operate.CheckResult;
import cn.m4399.operate.DialogModel;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.PopupItem;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.ApiRequest;

/**
 * The anti-addiction service of the provider: check asks the server about the user, shows the
 * popups of its answer through PopupManager and checks again after the answer's interval
 * (seconds) until stop; resume starts the checks again. The code names no address for the
 * check: it is the path beside faceDetect-index.
 */
public class AntiAddiction implements PopupListener {
    static final String CHECK_URL = "https://m.sdk-api.example/openapiv2/antiAddiction-check.html";

    private final PopupManager popups = new PopupManager(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rechecks the last user passed to check, as play rather than login, not after a popup, and
     * without a callback.
     */
    private final Runnable recheck = new Runnable() {
        @Override
        public void run() {
            check(user, false, false, null);
        }
    };
    private UserModel user;
    private int interval;
    private boolean stopped, popupShown;

    /**
     * @param exitPopup the check follows the close of a popup
     * @param login     the check is part of the login (face-verify scene login, else play)
     * @param callback  may be null
     */
    public void check(final UserModel user, boolean exitPopup, final boolean login, final Callback<CheckResult> callback) {
        // The user is stored for later rechecks, and stopped is cleared, so calling check after
        // stop restarts the loop.
        this.user = user;
        stopped = false;
        // Drops any pending recheck so that only the one scheduled from this answer runs. A failed
        // answer schedules nothing, and the loop pauses until the next check or resume.
        handler.removeCallbacks(recheck);
        ApiRequest request = ApiRequest.create();
        request.url(CHECK_URL);
        request.param("device", AccountProvider.getInstance().getDevice());
        request.param("uid", user.uid);
        request.param("state", user.state);
        request.param("scene", login ? "login" : "play");
        request.param("exit_popup", exitPopup ? "1" : "0");
        request.execute(CheckResult.class, new Callback<CheckResult>() {
            @Override
            public void onResult(Result<CheckResult> result) {
                if (result.isSuccess()) {
                    // The interval is stored before the popup gate, so it is refreshed even when
                    // nothing is shown.
                    interval = result.data().interval;
                    if (!popupShown) {
                        show(result.data(), login);
                    }
                    // If stop ran while this request was in flight, schedule sees stopped and
                    // posts nothing.
                    schedule();
                }
                // The callback also hears failures; a null callback is skipped.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Shows the popups of the answer in their pop_config order (a later dialog replaces an
     * earlier one); while one of its dialogs is open, later checks show nothing.
     */
    private void show(CheckResult config, boolean login) {
        Map<String, Object> others = config.otherPopups;
        popups.setLogin(login);
        if (config.type1Popup != null) popups.showDialogInUI(config.type1Popup, others);
        if (config.type2Popup != null) popups.showBubbleInUI(config.type2Popup, others);
        if (config.type3Popup != null) popups.showPopup(config.type3Popup, others, null);
        if (config.type4Popup != null) popups.showButtonPopup(config.type4Popup, others, null);
        if (config.type5Popup != null) popups.showTipDialog(config.type5Popup, others);
        if (config.type6Popup != null) popups.showBubbleDialog(config.type6Popup, others);
        if (config.type7Popup != null) popups.showAlertDialog(config.type7Popup, others);
        if (config.offlinePopup != null) popups.showDialogInUI(config.offlinePopup, others);
        // Only types 1, 3, 4, 5 and 7 and the offline popup set the gate. An answer with only type
        // 2 or type 6 leaves it false, so the next check can show again.
        popupShown = config.type1Popup != null || config.type3Popup != null || config.type4Popup != null
                || config.type5Popup != null || config.type7Popup != null || config.offlinePopup != null;
    }

    private void schedule() {
        // Nothing is posted after stop, or for an interval of zero or less, which is also the
        // value before any successful answer.
        if (!stopped && interval > 0) {
            // Multiplying by 1000L keeps the product a long; an interval of 300 posts the recheck
            // 300000 ms later.
            handler.postDelayed(recheck, interval * 1000L);
        }
    }

    /**
     * The login's check of a refreshed user; the callback hears the answer's popup config.
     */
    public void onUserRefreshed(UserModel user, boolean exitPopup, boolean login, final Callback<PopupConfig> callback) {
        // The callback must not be null here. It hears every answer, failures included, with the
        // CheckResult passed on as the PopupConfig.
        check(user, exitPopup, login, new Callback<CheckResult>() {
            @Override
            public void onResult(Result<CheckResult> result) {
                callback.onResult(new Result<PopupConfig>(result, result.data()));
            }
        });
    }

    /** The login's part is done: the checks go on. */
    public void finish() {
        // Reuses the last interval, so the next check comes one interval from now rather than at
        // once.
        resume();
    }

    public void setPopupShown(boolean shown) {
        // Lets the owner open or close the gate for popups shown outside this class, with the same
        // effect on show.
        popupShown = shown;
    }

    /** Ends the checks and closes the popups. */
    public void stop() {
        stopped = true;
        handler.removeCallbacks(recheck);
        // Releasing closes the manager's popups. Clearing the gate lets the first check after a
        // restart show again.
        popups.release();
        popupShown = false;
    }

    /** Starts the checks again after stop or a popup's exit. */
    public void resume() {
        stopped = false;
        handler.removeCallbacks(recheck);
        // Posts with the last known interval and runs no check immediately. Before any successful
        // answer the interval is 0, so nothing is posted.
        schedule();
    }

    @Override
    public void onAlert(AlertPopup popup, Map<String, Object> others) {
        // Popups chained from another popup go through the same manager methods as those from a
        // check, with the same null third argument.
        popups.showPopup(popup, others, null);
    }

    @Override
    public void onBubble(BubbleModel bubble, Map<String, Object> others) {
        popups.showBubbleInUI(bubble, others);
    }

    @Override
    public void onDialog(DialogModel dialog, Map<String, Object> others) {
        popups.showDialogInUI(dialog, others);
    }

    @Override
    public void onPopupItem(PopupItem item, Map<String, Object> others) {
        popups.showButtonPopup(item, others, null);
    }

    @Override
    public void onExit(Map<String, Object> others) {
        // Clears the gate only and leaves the schedule as it is, so the next recheck may show
        // popups again.
        popupShown = false;
    }
}
