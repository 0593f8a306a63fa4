/*
 * Runs the game box OAuth step for the login screen. login builds the intent with the game id,
 * client id and device id, then either starts it or reports that the app is missing.
 * handleActivityResult turns the returned data into a Result. Every outcome goes to
 * UserSession.dispatch, and the login page's activity is finished after the dispatch.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.ActivityChecker;
import cn.m4399.operate.support.ResourceUtils;
import cn.m4399.operate.support.Result;

/**
 * The OAuth login through the game box app: login starts the app's OAuth screen for the
 * fragment's result; handleActivityResult reads the app's answer (extra "result", the login
 * answer as JSON, read as OauthModel), hands it to UserSession.dispatch and closes the login page.
 */
class OauthLoginHelper {
    static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    static final String GAME_BOX = "com.m4399.gamecenter";
    /**
     * The request code that handleActivityResult matches; results with any other code are ignored.
     */
    static final int REQUEST_OAUTH = 0x4a55;
    /** The code of the answer when the game box app is not installed. */
    static final int CODE_NO_GAME_BOX = 19;

    void login(Fragment fragment, String action) {
        AccountProvider provider = AccountProvider.getInstance();
        ProviderConfig config = provider.getConfig();
        Intent intent = new Intent(action).setPackage(GAME_BOX)
                .putExtra("game_id", config.game.id)
                .putExtra("client_id", config.client.clientId)
                .putExtra("device_id", provider.getDeviceId());
        // With no resolvable handler the activity is never started: the login fails with code 19
        // and the page closes.
        if (ActivityChecker.canResolve(intent)) {
            fragment.startActivityForResult(intent, REQUEST_OAUTH);
        } else {
            UserSession.get().dispatch(new Result<Void>(CODE_NO_GAME_BOX, false,
                    ResourceUtils.stringId("m4399_ope_account_game_box_missing")));
            finish(fragment.getActivity());
        }
    }

    void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results of other requests are left alone, and the activity is not finished for them.
        if (requestCode != REQUEST_OAUTH) {
            return;
        }
        String answer = data == null ? null : data.getStringExtra("result");
        // A cancel, any other result code and a missing answer all dispatch code 18, user
        // cancelled.
        if (resultCode != Activity.RESULT_OK || answer == null) {
            UserSession.get().dispatch(new Result<Void>(18, false,
                    ResourceUtils.stringId("m4399_ope_account_login_user_cancelled")));
        } else {
            UserSession.get().dispatch(read(answer));
        }
        finish(activity);
    }

    /**
     * The code comes from "code" (0 when missing), and OauthModel.isSuccess decides success.
     * Malformed JSON gives code -2 with the exception text as the message.
     */
    private static Result<OauthModel> read(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            OauthModel model = new OauthModel();
            int code = json.optInt("code");
            if (!model.isSuccess(code, json)) {
                return new Result<>(code, false, json.optString("message"));
            }
            JSONObject result = json.optJSONObject("result");
            // An answer such as {"code":..,"result":{..}} is parsed from its inner object, while a
            // flat answer is parsed whole.
            model.parse(result != null ? result : json);
            return new Result<>(code, true, json.optString("message"), model);
        } catch (JSONException e) {
            return new Result<>(-2, false, String.valueOf(e));
        }
    }

    private static void finish(Activity activity) {
        // The activity may be null, for a fragment that is no longer attached.
        if (activity != null) {
            activity.finish();
        }
    }
}
