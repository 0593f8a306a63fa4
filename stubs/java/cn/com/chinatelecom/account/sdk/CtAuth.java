package cn.com.chinatelecom.account.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Stand-in for the telecom account SDK's (cn.com.chinatelecom.account.sdk) CtAuth. It reaches no
 * carrier and opens no page: the pre-login and the auth page answer as for a device without a
 * telecom SIM, unless a test gave the answers to return with answerWith.
 */
public class CtAuth {
    static final String NOT_SIGNED_IN = "{\"resultCode\":-1,\"resultMsg\":\"no telecom SIM\"}";
    private static final CtAuth INSTANCE = new CtAuth();
    private final Queue<String> answers = new LinkedList<>();

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String secret, boolean debug) {
    }

    public void requestPreLogin(ResultListener listener) {
        listener.onResult(next());
    }

    /**
     * The listener is called at once on the calling thread, before this method returns; the SDK
     * itself answers later, after reaching the carrier.
     */
    public void openAuthActivity(Activity activity, AuthPageConfig pageConfig, AuthViewConfig viewConfig,
                                 ResultListener listener) {
        listener.onResult(next());
    }

    public void finishAuthActivity() {
    }

    /** The answers of the next requestPreLogin / openAuthActivity calls, in order (tests). */
    public void answerWith(String... json) {
        for (String s : json) {
            answers.add(s);
        }
    }

    private String next() {
        String answer = answers.poll();
        return answer != null ? answer : NOT_SIGNED_IN;
    }
}
