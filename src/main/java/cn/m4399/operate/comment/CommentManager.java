/*
 * Decides when CommentDialog appears and schedules it. checkAndShow asks the server whether a
 * comment exists. Only when that check fails does it fetch a type "2" CommentConfig, drop it if
 * either Prefs limit is met, and otherwise store it as pendingConfig and start a countdown. When
 * the countdown ends, the timer stops, the check runs again, and the dialog shows only if the
 * check still fails. While a countdown runs, the manager observes AccountProvider, and any
 * UserModel update cancels the countdown. CommentDialog calls back into resumePending and
 * startCountdown.
 */
package cn.m4399.operate.comment;

import android.text.TextUtils;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.support.Callback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.CountdownTimer;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.ApiResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class CommentManager implements Observer {

    private CommentConfig pendingConfig;
    private boolean isPending;
    private CountdownTimer countdown;
    private CountdownTimer.CountdownTask countdownTask;

    /**
     * Sends the device, the user's state and the prompt type. ApiRequest builds a CommentConfig
     * from the response, so CommentConfig.isSuccess and parse decide success and content, and the
     * result reaches the caller unchanged.
     */
    private void requestCommentConfig(String type,
                                      final Callback<CommentConfig> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("state", AccountProvider.getInstance().getUser().state);
        params.put("type", type);
        ApiRequest request = ApiRequest.create();
        request.url("https://api.sdk.example/openapiv2/comment.html");
        request.params(params);
        request.executeFor(CommentConfig.class, new Callback<CommentConfig>() {
            @Override
            public void onResult(Result<CommentConfig> result) {
                callback.onResult(result);
            }
        });
    }

    /**
     * Reads the record that CommentDialog writes, and counts it only when it is dated today. With
     * experienceTimes 3, "today,3" returns true, "today,2" returns false, and any other date
     * returns false. A null config returns false, so resumePending can call this with nothing
     * pending.
     */
    private boolean isExperienceLimitReached(CommentConfig config) {
        if (config == null) {
            return false;
        }
        String saveData = Prefs.getString("key_comment_experience_again_times", "");
        if (!TextUtils.isEmpty(saveData)) {
            String[] data = saveData.split(",");
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date());
            return data[0].equals(date) &&
                    Integer.parseInt(data[1]) >= config.experienceTimes;
        }
        return false;
    }

    /**
     * Blocks for the rest of the day once any not-prompt is recorded today. On later days it
     * blocks once the stored count reaches notPromptTimes; for example, an earlier-dated count of
     * 3 with notPromptTimes 3 blocks. config is dereferenced when the record is from another day.
     */
    private boolean isNotPromptLimitReached(CommentConfig config) {
        String saveData = Prefs.getString("key_comment_not_prompt_times", "");
        if (!TextUtils.isEmpty(saveData)) {
            String[] data = saveData.split(",");
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    .format(new Date());
            if (data[0].equals(date)) {
                return true;
            }
            if (Integer.parseInt(data[1]) >= config.notPromptTimes) {
                return true;
            }
        }
        return false;
    }

    public void checkAndShow() {
        if (AccountProvider.getInstance().getConfig().features.commentEnabled) {
            requestCommentCheck(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    // Only a failed check leads on to fetching the config; that means a transport
                    // failure or a response whose result flag is false.
                    if (!result.isSuccess()) {
                        requestCommentConfig("2",
                                new Callback<CommentConfig>() {
                                    @Override
                                    public void onResult(Result<CommentConfig> result) {
                                        // The user may have changed or become invalid while the
                                        // request ran, so the result is then dropped.
                                        if (!AccountProvider.getInstance().
                                                getUser().isValid()) {
                                            return;
                                        }

                                        if (result.isSuccess()) {
                                            CommentConfig config = result.data();

                                            // Not-prompt limit reached.
                                            if (isNotPromptLimitReached
                                                    (config)) {
                                                return;
                                            }

                                            // Experience reaches the specific
                                            // times.
                                            if (isExperienceLimitReached
                                                    (config)) {
                                                return;
                                            }

                                            // The config is stored even when no countdown is
                                            // started, so resumePending can use it later.
                                            pendingConfig = config;
                                            if (!isPending) {
                                                startCountdown(config);
                                            }
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Turns the raw response into a Result<Void> built from the response's code, result flag and
     * message. A transport failure becomes Result.FAILURE. This class, CommentDialog's flow after
     * a countdown, and GameBoxActivity all rely on this check.
     */
    void requestCommentCheck(final Callback<Void> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("device", AccountProvider.getInstance().getDevice());
        params.put("state", AccountProvider.getInstance().getUser().state);
        ApiRequest request = ApiRequest.create();
        request.url("https://api.sdk.example/openapiv2/comment-check.html");
        request.params(params);
        request.execute(new Callback<ApiResponse>() {
            @Override
            public void onResult(Result<ApiResponse> result) {
                if (result.isSuccess()) {
                    JSONObject response = result.data().json();
                    int code = response.optInt("code");
                    boolean isSuccess = response.optBoolean("result");
                    String msg = response.optString("message");
                    callback.onResult(new Result<Void>(code, isSuccess, msg));
                } else {
                    callback.onResult(Result.FAILURE);
                }
            }
        });
    }

    /**
     * Unless today's experience limit is met, this re-checks and restarts the countdown for
     * pendingConfig when the check fails. isPending is cleared whether or not a request was sent.
     */
    void resumePending() {
        if (isExperienceLimitReached(pendingConfig)) {
            return;
        }

        if (pendingConfig != null) {
            requestCommentCheck(new Callback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                    if (!result.isSuccess()) {
                        startCountdown(pendingConfig);
                    }
                }
            });
        }
        isPending = false;
    }

    /**
     * Unregisters the observer on every call, but cancels and drops the timer only when both the
     * timer and the task exist. Nulling both lets the next startCountdown begin fresh.
     */
    void stopCountdown() {
        AccountProvider.getInstance().unregisterObserver(this);
        if (countdown != null && countdownTask != null) {
            countdown.cancel();
            countdown.removeTask(countdownTask);
            countdown = null;
            countdownTask = null;
        }
    }

    void startCountdown(CommentConfig config) {
        // Stopping first keeps at most one timer and one observer registration from this manager
        // at a time.
        stopCountdown();
        AccountProvider.getInstance().registerObserver(this);

        pendingConfig = config;
        // The task's duration is config.cycleDays, and the timer is built with 1L.
        countdown = new CountdownTimer(1L);
        countdown.addTask(countdownTask =
                new CountdownTimer.CountdownTask(config.cycleDays) {
            @Override
            public void onTick(boolean isPaused, long total,
                          long remaining, long finished) {
                // An invalid user stops the countdown, but the remaining check below still runs on
                // this tick.
                if (!AccountProvider.getInstance().getUser().isValid()) {
                    stopCountdown();
                }
                // The timer stops before the request, so no later tick can schedule a second
                // dialog. The dialog uses the captured config, while pendingConfig is cleared at
                // once, before the check returns.
                if (remaining >= duration) {
                    stopCountdown();

                    requestCommentCheck(new Callback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (!result.isSuccess()) {
                                new CommentDialog(AccountProvider.getInstance().getActivity(),
                                        config).show();
                            }
                        }
                    });

                    pendingConfig = null;
                }
            }
        });
        countdown.start();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any UserModel notification cancels a running countdown.
        if (arg instanceof UserModel) {
            stopCountdown();
        }
    }
}
