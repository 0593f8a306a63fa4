package com.unicom.xiaowo.account.shield;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Stand-in for the Unicom account SDK's (com.unicom.xiaowo.account.shield) UniAccountHelper. It
 * reaches no carrier: login (the pre-login) answers as for a device without a Unicom SIM, unless a
 * test gave the answer to return with answerWith.
 */
public class UniAccountHelper {
    static final String NOT_SIGNED_IN = "{\"resultCode\":-1,\"resultMsg\":\"no Unicom SIM\"}";
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();
    private final Queue<String> answers = new LinkedList<>();

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps nothing, so login answers the same whether or not init ran, unlike the Unicom SDK,
     * where init sets up the app's id and secret.
     */
    public void init(Context context, String appId, String secret) {
    }

    public void login(int timeoutMs, ResultListener listener) {
        String answer = answers.poll();
        listener.onResult(answer != null ? answer : NOT_SIGNED_IN);
    }

    /** The answers of the next login calls, in order (tests). */
    public void answerWith(String... json) {
        for (String s : json) {
            answers.add(s);
        }
    }
}
